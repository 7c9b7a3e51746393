/*
 * Walks PhoneService.getImei through each of its sources in turn by emptying the ones before it. A
 * value in VParams wins and is written to the file in the user folder. Without it the file's
 * content is used and saved back to VParams. Without either, ANDROID_ID from system settings gets
 * the prefix "0002" and is saved to both. When settings cannot be read, 17 random digits follow
 * the prefix. VParams and the file are shared by every PhoneService, so each step clears them
 * first.
 */
package com.fenterix.beauty.handler.cloud;

import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.provider.Settings;

import com.dalterex.libs.comnutils.utils.FileUtils;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.lib.VParams;
import com.fenterix.beauty.model.AppInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhoneServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void imeiComesFromParamThenPsnFileThenAndroidIdThenRandom() throws Exception {
        // the app's start asks for the imei on its push thread: let it end first
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("push_terminal")) {
                t.join(10_000);
            }
        }
        MyApplication app = MyApplication.getApplication();
        // the host has no external storage mounted: give the app a user folder
        app.appInfo.folderUserPath = tmp.getRoot() + File.separator;
        String psn = app.appInfo.folderUserPath + PhoneService.IMEI_SAVE_FILE;

        VParams.setParam(VParams.ANDROID_ID, "0002param");
        assertEquals("0002param", new PhoneService(app, new AppInfo()).getImei());
        assertEquals("0002param", FileUtils.getFileContent(psn));

        VParams.setParam(VParams.ANDROID_ID, "");
        FileUtils.saveToFile("0002file", psn);
        assertEquals("0002file", new PhoneService(app, new AppInfo()).getImei());
        assertEquals("0002file", VParams.getParam(VParams.ANDROID_ID, ""));

        VParams.setParam(VParams.ANDROID_ID, "");
        new File(psn).delete();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("0002a1b2c3", new PhoneService(app, new AppInfo()).getImei());
        assertEquals("0002a1b2c3", VParams.getParam(VParams.ANDROID_ID, ""));
        assertEquals("0002a1b2c3", FileUtils.getFileContent(psn));

        VParams.setParam(VParams.ANDROID_ID, "");
        new File(psn).delete();
        // Every request for settings throws, which leaves only the random branch.
        ContextWrapper noSettings = new ContextWrapper(app) {
            @Override
            public ContentResolver getContentResolver() {
                throw new SecurityException("no settings");
            }
        };
        String random = new PhoneService(noSettings, new AppInfo()).getImei();
        // Passing random as the message shows the actual value when it does not match.
        assertTrue(random, random.matches("0002\\d{17}"));
        assertEquals(random, FileUtils.getFileContent(psn));
    }
}
