/*
 * Replacement of the XXPermissions library, written for this project so that it builds and runs
 * under Robolectric. Only the members the app calls are here.
 */
package com.hjq.permissions;

import android.Manifest;

/**
 * The permission names the app asks for.
 */
public final class Permission {

    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Permission() {
    }
}
