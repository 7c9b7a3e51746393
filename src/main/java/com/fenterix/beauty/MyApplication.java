/*
 * Builds the process-wide state once, when the process starts, and keeps a static handle to it.
 * This covers the params store, AppInfo with its user folder, the log folder, PhoneService and
 * LanguageMgr, then a background call whose result is only logged. A later configuration change
 * reapplies the app locale.
 */
package com.fenterix.beauty;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.dalterex.libs.comnutils.utils.VLog;
import com.fenterix.beauty.handler.cloud.PhoneNao;
import com.fenterix.beauty.handler.cloud.PhoneService;
import com.fenterix.beauty.lib.BaseStorage;
import com.fenterix.beauty.lib.LanguageMgr;
import com.fenterix.beauty.lib.VParams;
import com.fenterix.beauty.model.AppInfo;
import com.fenterix.beauty.vii.BuildConfig;

import java.io.File;

public class MyApplication extends Application {
    public static final String TAG = "MyApplication";
    public static boolean isJniDebug = BuildConfig.DEBUG;
    private static MyApplication instance;

    public AppInfo appInfo;
    public PhoneService phoneService;
    public LanguageMgr languageMgr;

    public static MyApplication getApplication() {
        return instance;
    }

    public static Context getContext() {
        // Dereferences instance, so calling this before onCreate has run throws
        // NullPointerException.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other setup, so code reached from the rest of onCreate that calls
        // getApplication or getContext gets this object.
        instance = this;
        VParams.init(this, getPackageName() + "_params");
        appInfo = new AppInfo();
        BaseStorage storage = new BaseStorage(this, BaseStorage.TYPE_EXTERNAL, appInfo.albumName);
        // without mounted external storage the app's own files folder holds its files
        String userPath = storage.isStorageOk() ? storage.getUserPath() : getFilesDir().getAbsolutePath();
        // The trailing separator lets callers append names directly, e.g. userPath ".../files"
        // gives ".../files/" and the log folder ".../files/log".
        appInfo.folderUserPath = userPath + File.separator;
        VLog.updateStoragePath(appInfo.folderUserPath + "log");
        phoneService = new PhoneService(this, appInfo);
        languageMgr = new LanguageMgr(this);
        languageMgr.initSetLanguage();
        new Thread(() -> VLog.i(TAG, "push terminal client: " + new PhoneNao().pushTerminalClient()),
                "push_terminal").start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        languageMgr.updateAppLocale();
    }
}
