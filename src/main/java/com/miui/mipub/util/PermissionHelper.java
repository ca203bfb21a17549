/*
 * Checks and requests runtime permissions through the support library, with a default set of six
 * permissions. hasPermissions reports whether every given permission is granted.
 * requestPermissions first filters out the ones already granted, so the system dialog lists only
 * what is missing. requestDefaultPermissions applies that to the default set.
 */
package com.miui.mipub.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public static final String[] REQUIRED_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array returns true; the loop stops at the first permission not granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests those of the given permissions that have not been granted yet.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> requestPermissions = new ArrayList<>();
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permission);
            }
        }
        // When everything is already granted no request is made, so no permission result callback
        // follows for this requestCode.
        if (requestPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity,
                    requestPermissions.toArray(new String[requestPermissions.size()]),
                    requestCode);
        }
    }

    public static void requestDefaultPermissions(Activity activity) {
        // Uses request code 0, the value the activity's permission result handler receives.
        requestPermissions(activity, REQUIRED_PERMISSIONS, 0);
    }

}
