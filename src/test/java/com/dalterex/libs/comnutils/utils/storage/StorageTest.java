/*
 * Checks the settings store, the VParams wrapper and two storage classes, the library's
 * BaseStorage and the app's own, under Robolectric. The first test writes settings and params,
 * then mounts external storage and checks the folders each storage class reports and creates. The
 * second removes external storage to see both classes report no paths. It then registers disk
 * sizes with ShadowStatFs to see which root the space-priority type picks, and when internal
 * storage wins.
 */
package com.dalterex.libs.comnutils.utils.storage;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.fenterix.beauty.lib.VParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Settings, both packages' storage folders and VParams; and where storage falls back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAndParamsPersistAndStorageMakesTheAppFolders() {
        BaseSetting.instance = null; // kept per process: this test starts from none
        BaseSetting.init(context);
        BaseSetting.setting().putInt("brightness", 7);
        BaseSetting.setting().putString("album", "Beauty");
        // Building a new BaseSetting makes it the instance that setting() returns, as assertSame
        // shows. It also reads the values written through the earlier instance.
        BaseSetting reopened = new BaseSetting(context, Context.MODE_PRIVATE, null);
        assertSame(reopened, BaseSetting.setting());
        assertEquals(7, reopened.getInt("brightness", 0));
        assertEquals("Beauty", reopened.getString("album", null));
        reopened.remove("album");
        assertFalse(reopened.contains("album"));

        VParams.init(context, "params");
        VParams.setParam(VParams.APP_LANGUAGE, "de");
        VParams.setParam(VParams.APP_LICENSE_AGREEMENT, true);
        // A key without a VParams type is not stored, so reading it returns the default.
        VParams.setParam("untyped", "dropped");
        assertEquals("de", VParams.getParam(VParams.APP_LANGUAGE, "en"));
        assertEquals(Boolean.TRUE, VParams.getParam(VParams.APP_LICENSE_AGREEMENT, false));
        assertEquals("default", VParams.getParam("untyped", "default"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        BaseStorage lib = new BaseStorage(context, BaseStorage.TYPE_EXTERNAL, "Beauty");
        assertTrue(lib.isStorageOk());
        // The library class puts the user folder under the external root by the given name, the
        // temporary cache under the package's Android/data folder, and shares under the app's
        // private files folder.
        assertEquals(external + "/Beauty", lib.getUserPath());
        String data = external + "/Android/data/" + context.getPackageName();
        assertEquals(data + "/tmp", lib.getCacheTmpPath());
        assertEquals(new File(context.getFilesDir(), "shares").getPath(), lib.getSharePath());
        // All four folders exist as directories once the storage object has been built and its
        // paths read.
        for (String path : new String[]{lib.getUserPath(), lib.getCacheTmpPath(), lib.getCacheAppPath(), lib.getSharePath()}) {
            assertTrue(path, new File(path).isDirectory());
        }
        com.fenterix.beauty.lib.BaseStorage app =
                new com.fenterix.beauty.lib.BaseStorage(context, BaseStorage.TYPE_EXTERNAL, "Album");
        assertTrue(app.isStorageOk());
        // The app's class uses the same Android/data folder for its app cache. Its user folder is
        // checked only for lying under the external root and existing.
        assertEquals(data + "/app", app.getCacheAppPath());
        assertTrue(app.getUserPath().startsWith(external + "/") && new File(app.getUserPath()).isDirectory());
    }

    @Test
    public void storageFallsBackWhenExternalIsAbsentAndPrefersTheLargerRoot() {
        // With external storage removed, neither class has a root or a user path, and both report
        // that storage is not OK.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        BaseStorage lib = new BaseStorage(context, BaseStorage.TYPE_EXTERNAL, "Beauty");
        com.fenterix.beauty.lib.BaseStorage app =
                new com.fenterix.beauty.lib.BaseStorage(context, BaseStorage.TYPE_EXTERNAL, "Album");
        assertFalse(lib.isStorageOk() || app.isStorageOk());
        assertNull(lib.getRootPath());
        assertNull(lib.getUserPath());
        assertNull(app.getRootPath());
        assertNull(app.getUserPath());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Of the three counts, only the first differs, 2000 for external against 1000 for data and
        // files, and that alone makes the space-priority type choose the external root.
        ShadowStatFs.registerStats(external, 2000, 1000, 1000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        ShadowStatFs.registerStats(context.getFilesDir(), 1000, 1000, 1000);
        assertEquals(external, new BaseStorage(context, BaseStorage.TYPE_PRIORITY_SPACE, "Beauty").getRootPath());
        assertEquals(external, new com.fenterix.beauty.lib.BaseStorage(
                context, BaseStorage.TYPE_PRIORITY_SPACE, "Album").getRootPath());

        // internal storage is the app's own files folder, which it can write
        ShadowStatFs.registerStats(context.getFilesDir(), 3000, 1000, 1000);
        // Raising the files folder's first count to 3000 turns the choice to internal storage. The
        // loop checks this for the eMMC type, the space-priority type and type 0, in both classes.
        for (int type : new int[]{BaseStorage.TYPE_EMMC, BaseStorage.TYPE_PRIORITY_SPACE, 0}) {
            BaseStorage internal = new BaseStorage(context, type, "Beauty");
            assertTrue(internal.isStorageOk());
            assertEquals(context.getFilesDir().getPath(), internal.getRootPath());
            assertTrue(new File(internal.getUserPath()).isDirectory());
            com.fenterix.beauty.lib.BaseStorage appStorage = new com.fenterix.beauty.lib.BaseStorage(context, type, "Album");
            assertTrue(appStorage.isStorageOk());
            assertEquals(context.getFilesDir().getPath(), appStorage.getRootPath());
        }
    }
}
