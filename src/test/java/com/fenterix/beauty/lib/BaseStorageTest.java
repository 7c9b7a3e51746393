/*
 * Checks that a BaseStorage of TYPE_EXTERNAL puts its user folder at DCIM plus the given name
 * under external storage and creates that folder. It also checks that storage is reported usable
 * only when that path can be a writable folder.
 */
package com.fenterix.beauty.lib;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's storage folders (SDK 35, so Android 11 or later). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseStorageTest {

    @Test
    public void theUserFolderIsDcimAppNameAndUsableOnlyWhenWritable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Marked as mounted, so the external storage directory can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = Environment.getExternalStorageDirectory();
        BaseStorage storage = new BaseStorage(context, BaseStorage.TYPE_EXTERNAL, "Album");
        assertTrue(storage.isStorageOk());
        assertEquals(external.getAbsolutePath() + "/DCIM/Album", storage.getUserPath());
        assertTrue(new File(storage.getUserPath()).isDirectory());
        // a file in the folder's place: nothing can be written there
        assertTrue(new File(external, "DCIM/Taken").createNewFile());
        assertFalse(new BaseStorage(context, BaseStorage.TYPE_EXTERNAL, "Taken").isStorageOk());
    }
}
