package com.fenterix.beauty.model;

import com.fenterix.beauty.vii.BuildConfig;

/**
 * What the app knows of itself: filled at start by MyApplication and PhoneService.
 */
public class AppInfo {
    public boolean isShowSplashLogo = true;
    /**
     * Folder under DCIM that snapshots and recordings go to.
     */
    public String albumName = "BeautyCamera";
    public String appVersion = BuildConfig.VERSION_NAME;
    public String pcode = BuildConfig.FLAVOR;
    public String appPackage;
    /**
     * The app's own storage folder, ending with a separator.
     */
    public String folderUserPath;
}
