/*
 * Works out which dangerous-level permissions the app requests in its manifest are not yet
 * granted, and asks the user for them. checkForPermissions reads the requested permissions from
 * the package info, keeps those whose base protection level is dangerous, and returns those the
 * context does not hold; requestMissingPermissions passes that list to the system request dialog.
 * The PackageManager from the first context seen is cached in a static field and reused by later
 * calls. startPermissionScreen is a separate path that opens the in-app permissions screen.
 */
package com.solterix.mobile.statics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solterix.mobile.settings.ui.PermissionsActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Permissions {
    public static final String TAG = "Permissions";
    /**
     * Filled lazily by checkForPermissions from whichever context calls it first, then shared by
     * every later call.
     */
    private static PackageManager packageManager = null;

    private static void requestPermissions(@NonNull Activity activity, List<String> requiredPermissions) {
        // A null or empty list means nothing to ask for, so no system dialog is shown.
        if ((requiredPermissions == null) || requiredPermissions.isEmpty()) {
            return;
        }

        // The request code 134 comes back with the user's answers in the activity's
        // onRequestPermissionsResult, where it tells this request apart from others.
        ActivityCompat.requestPermissions(activity,
                requiredPermissions.toArray(new String[requiredPermissions.size()]),
                134);
    }

    public static void requestMissingPermissions(@NonNull Activity activity) {
        requestPermissions(activity, checkForPermissions(activity));
    }

    public static List<String> checkForPermissions(@NonNull Context context) {
        List<String> permissionsToRequest = new ArrayList<>();
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        String[] permissions;
        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            permissions = pi.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Couldnt get list of permissions");
            // Failing to read the package info yields an empty list, which requestPermissions
            // treats as nothing to request.
            return permissionsToRequest;
        }

        // A set, so a permission listed twice is checked and requested once.
        Set<String> currentPermissionSet = new HashSet<>();
        for (String permission : permissions) {
            PermissionInfo pinfo = null;
            try {
                pinfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException exception) {
                // A permission the platform does not define leaves pinfo null and is skipped, not
                // requested.
                Log.d(TAG, "Permission "+permission+" name not found");
            }

            if ( pinfo != null ) {
                // Only the base level counts, so a dangerous level with extra flag bits is collected.
                if ((pinfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
                    currentPermissionSet.add(permission);
                }
            }
        }

        // The list follows the set's iteration order, not manifest order.
        for (String currentPermission : currentPermissionSet) {
            if (ContextCompat.checkSelfPermission(context, currentPermission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(currentPermission);
                Log.d(TAG, "Missing permission: "+currentPermission);
            }
        }

        return permissionsToRequest;
    }

    public static void startPermissionScreen(@NonNull Context context) {
        Log.d(TAG, "startPermissionScreen");
        Intent intent = new Intent(context, PermissionsActivity.class);
        // SINGLE_TOP reuses the permissions screen if it is already at the top of the task instead
        // of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }
}
