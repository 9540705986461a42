package com.torratix.pronavbetaloader.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the unit's Wi-Fi bootloader, which can't be had here: a TCP server on loopback port
 * 8000 that takes one upgrade as the app sends it and writes the packets it kept to a file.
 * As a program: java -cp target/test-classes com.torratix.pronavbetaloader.stubs.WifiBootloader FILE
 */
public class WifiBootloader implements Closeable {

    public static final int PORT = 8000;
    private static final int PACKET = 44;

    /** How many of the next packets to answer with something other than "n". */
    public volatile int refuse;

    private final ServerSocket server;
    private final File received;

    public WifiBootloader(File received) throws IOException {
        this.received = received;
        server = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        try (WifiBootloader unit = new WifiBootloader(new File(args[0]))) {
            unit.serve();
        }
    }

    /** Serves one upgrade: "Connected", "FileStart", 44-byte packets, then "FileEnd". */
    public void serve() throws IOException {
        try (Socket socket = server.accept(); OutputStream file = new FileOutputStream(received)) {
            InputStream in = socket.getInputStream();
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
            expect(in, "Connected");
            answer(out, "bootstart");
            expect(in, "FileStart");
            answer(out, "ready");
            // "FileEnd\0" is shorter than a packet, and the app closes the socket after it.
            for (byte[] packet = in.readNBytes(PACKET); packet.length == PACKET; packet = in.readNBytes(PACKET)) {
                if (refuse > 0) {
                    refuse--;
                    answer(out, "r");
                } else {
                    file.write(packet);
                    answer(out, "n");
                }
            }
        }
    }

    private static void expect(InputStream in, String marker) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int b = in.read(); b > 0; b = in.read()) text.write(b);
        if (!text.toString(StandardCharsets.US_ASCII).equals(marker)) {
            throw new IOException("expected " + marker + ", got " + text);
        }
    }

    private static void answer(Writer out, String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
