/*
 * Holds groups of runtime permissions as String arrays and checks that a group is fully held by
 * this process. The public arrays are passed to permission requests elsewhere. Each has…Permission
 * helper hands one fixed group to checkSelfPermission, which asks the Context about every entry
 * using this process's pid and uid. Checks never cache: each call asks the system again, so a
 * grant or revoke in the system settings shows up on the next call.
 */
package com.garnelio.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Runtime permission groups the app asks for, and checks that they are granted.
 */
public class PermissionUtil {

    /**
     * Both contact permissions must be granted for hasContactPermission to return true.
     */
    public static final String[] PERMISSION_CONTACTS = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS };

    public static final String[] PERMISSION_CAMERA = new String[] {
            Manifest.permission.CAMERA };

    public static final String[] PERMISSION_PHONE = new String[] {
            Manifest.permission.CALL_PHONE };

    public static final String[] PERMISSION_WRITE_EXTERNAL = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /** Reading the connected Wi-Fi's SSID needs location from API 27 on. */
    public static final String[] PERMISSION_LACTION = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    /** Asked for at start-up. */
    public static final String[] PERMISSION_ALL_23 = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS };

    /** Asked for at start-up when a Wi-Fi SSID is saved. */
    public static final String[] PERMISSION_ALL_27 = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * True when every permission in the array is granted. An empty array (a cancelled request)
     * gives false.
     */
    public static boolean checkSelfPermission(String[] permissions, Context context) {
        // Checked before the loop because an empty array would otherwise fall straight through to
        // true.
        if (permissions.length == 0) {
            return false;
        }
        for (String permission : permissions) {
            // Context.checkPermission with this process's own pid and uid answers the same
            // question as Context.checkSelfPermission, and it also exists on API levels below 23.
            // The first missing permission ends the check; e.g. with READ_CONTACTS granted and
            // WRITE_CONTACTS denied, hasContactPermission returns false.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasContactPermission(Context context) {
        return checkSelfPermission(PERMISSION_CONTACTS, context);
    }

    public static boolean hasCameraPermission(Context context) {
        return checkSelfPermission(PERMISSION_CAMERA, context);
    }

    public static boolean hasPhonePermission(Context context) {
        return checkSelfPermission(PERMISSION_PHONE, context);
    }

    public static boolean hasWriteExternalPermission(Context context) {
        return checkSelfPermission(PERMISSION_WRITE_EXTERNAL, context);
    }
}
