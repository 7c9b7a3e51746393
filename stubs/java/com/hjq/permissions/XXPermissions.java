/*
 * Replacement of the XXPermissions library, written for this project so that it builds and runs
 * under Robolectric. Only the members the app calls are here.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * XXPermissions.with(activity).permission(p).request(callback): checks the permissions, asks the
 * system for the missing ones, checks again and calls back with the granted ones (if any).
 */
public final class XXPermissions {

    private static final int REQUEST_CODE = 0x5850;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String permission) {
        if (permission != null && !permissions.contains(permission)) {
            permissions.add(permission);
        }
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (permissions.isEmpty()) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
        List<String> granted = new ArrayList<>();
        for (String permission : permissions) {
            if (isGranted(permission)) {
                granted.add(permission);
            }
        }
        if (!granted.isEmpty() && callback != null) {
            callback.onGranted(granted, granted.size() == permissions.size());
        }
    }

    private boolean isGranted(String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
