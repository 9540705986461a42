package com.torratix.pronavbetaloader.bootload;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Static helpers that ask for runtime permissions. The GROUP_ constants pick which permission set
 * to request, and the codes below them are request codes for callers.
 */
public final class RuntimePermissions {

    public static final int GROUP_LOCATION = 1;
    public static final int GROUP_STORAGE = 2;
    public static final int GROUP_BOOTLOAD = 3;

    /**
     * Request codes are matched in onRequestPermissionsResult. Each must stay distinct so callers
     * can tell which action to resume.
     */
    public static final int BLUETOOTH = 1;
    public static final int SHARE_ANCHOR = 2;
    public static final int SHARE_ROUTE = 3;
    public static final int GPS_LOCATION = 4;
    public static final int CACHE_MAP = 5;
    public static final int CACHE_MAP_READ = 6;
    public static final int CACHE_MAP_LIST = 7;
    public static final int IMPORT_DATA = 8;
    public static final int BOOTLOAD = 9;
    public static final int IMPORT_DATA_FROM_FILE = 10;

    /**
     * Returns true when a request was issued. Returns false for an unknown group, and for location
     * when the activity is null or the check reports it as granted.
     */
    public static boolean requestActivityRuntimePermission(Activity activity, int permissionGroup, int requestCode) {
        switch (permissionGroup) {
            case GROUP_LOCATION:
                return requestLocationPermissions(activity, requestCode);
            // Storage and bootload request without checking first, so these groups always return
            // true.
            case GROUP_STORAGE:
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return true;
            case GROUP_BOOTLOAD:
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.WRITE_SETTINGS},
                        requestCode);
                return true;

            default:
                return false;
        }
    }

    /**
     * Only the storage group is supported for fragments. Any other group returns false without
     * requesting.
     */
    public static boolean requestFragmentRuntimePermission(Fragment fragment, int permissionGroup, int requestCode) {
        switch (permissionGroup) {
            case GROUP_STORAGE:
                return requestStoragePermissions(fragment, requestCode);

            default:
                return false;
        }
    }

    private static boolean requestLocationPermissions(Activity activity, int requestCode) {
        if (activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission_group.LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    requestCode
            );
            return true;
        }
        return false;
    }

    /**
     * Requests through the fragment, so the result is delivered to the fragment's
     * onRequestPermissionsResult rather than the activity's.
     */
    private static boolean requestStoragePermissions(Fragment fragment, int requestCode) {
        if (fragment != null && ContextCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission_group.STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
            );
            return true;
        }
        return false;
    }

}
