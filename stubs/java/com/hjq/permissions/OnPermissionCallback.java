/*
 * Replacement of the XXPermissions library, written for this project so that it builds and runs
 * under Robolectric. Only the members the app calls are here.
 */
package com.hjq.permissions;

import java.util.List;

/**
 * Told which of the requested permissions are granted (called only when at least one is).
 */
@FunctionalInterface
public interface OnPermissionCallback {

    /**
     * @param permissions the granted ones
     * @param all         true when every requested permission is granted
     */
    void onGranted(List<String> permissions, boolean all);
}
