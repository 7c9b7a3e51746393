package com.fenterix.beauty.lib;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.dalterex.libs.comnutils.utils.FileUtils;

import java.io.File;

/**
 * Picks a storage root by type and derives the app's directories under it. If no root is chosen,
 * every path getter returns null and isStorageOk() stays false.
 */
public class BaseStorage {
    public static final int TYPE_EMMC = 1;                            //内置存储
    public static final int TYPE_EXTERNAL = 2;                        // sd卡 or 车机u盘
    public static final int TYPE_PRIORITY_SPACE = 3;                  // 先内存，后u盘
    private Context context;
    private String rootPath;                    //根目录
    private String androidDataPath;
    private String userPath;                    //用户目录
    private String cacheTmpPath;                //缓存
    private String cacheAppPath;               //临时文件
    private String sharePath;                  //分享功能页面ui
    private boolean isStorageOk = false;
    /**
     * For TYPE_EXTERNAL with no mounted external storage, rootPath stays null and initDirectory is
     * skipped.
     */
    public BaseStorage(Context context, int type, String appName){
        this.context = context;
        switch (type){
            case TYPE_EMMC:
                rootPath = context.getFilesDir().getAbsolutePath();
                break;

            // Starts from the app's files directory on the data partition, which the app can
            // write, and switches to external storage only when it is mounted and its total size
            // is strictly larger. Free space is not compared. For example, 64 GB external against
            // 32 GB internal picks external.
            case TYPE_PRIORITY_SPACE:
                rootPath = context.getFilesDir().getAbsolutePath();
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    StatFs statsExt = new StatFs(externalPath);
                    StatFs statsRom = new StatFs(rootPath);

                    long totalExt = statsExt.getTotalBytes();
                    long totalRom = statsRom.getTotalBytes();
                    if(totalExt > totalRom){
                        rootPath = externalPath;
                    }
                }
                break;

            case TYPE_EXTERNAL:
                if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
                    rootPath =  Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                break;
            default:
                rootPath = context.getFilesDir().getAbsolutePath();
                break;
        }
        if (!TextUtils.isEmpty(rootPath)){
            initDirectory(appName);
        }
    }

    private void initDirectory(String appName){
        // On Android R and later the user path is rootPath/DCIM/appName; it is created and marked
        // usable only when it is writable.
        if (isAndroid_R_AndLater()){
            File tryFolder = new File(rootPath, Environment.DIRECTORY_DCIM + "/" + appName);
            userPath = tryFolder.getAbsolutePath();
            FileUtils.createIfNoExists(userPath);
            isStorageOk = FileUtils.isWriteable(userPath);
        }else{
            //创建目录. 先创建rootPath/appName 目录，  如果rootPath/appName目录已存在，则不创建， 直接判断是否可写即可
            //如果不存在， 创建之.
            //创建目录
            File directoryFile = new File(rootPath, appName);
            userPath = directoryFile.getAbsolutePath();
            FileUtils.createIfNoExists(userPath);
            //判断是否可 写入
            isStorageOk = FileUtils.isWriteable(userPath);
        }

        // tmp and app live under rootPath/Android/data/<package>, so they follow the chosen root.
        File dataFile = new File(rootPath, "/Android/data/" + context.getPackageName());
        androidDataPath = dataFile.getAbsolutePath();
        File directoryFile = new File(androidDataPath, "tmp");
        cacheTmpPath = directoryFile.getAbsolutePath();
        directoryFile = new File(androidDataPath, "app");
        cacheAppPath = directoryFile.getAbsolutePath();
        // sharePath is always under the app's private files directory, whatever root was chosen.
        directoryFile = new File(context.getFilesDir(), "shares");
        sharePath = directoryFile.getAbsolutePath();
        FileUtils.createIfNoExists(cacheTmpPath);
        FileUtils.createIfNoExists(cacheAppPath);
        FileUtils.createIfNoExists(sharePath);


    }
    /**
     * 返回一个存储目录的状态。
     */
    public boolean isStorageOk() {
        return isStorageOk;
    }

    public String getRootPath(){
        return rootPath;
    }

    public String getAndroidDataPath(){
        return androidDataPath;
    }

    public String getUserPath(){
        return userPath;
    }

    /**
     *  视频缓存文件路径
     */
    public String getCacheTmpPath() {
        return cacheTmpPath;
    }

    /**
     * 返回临时文件存放 路径
     */
    public String getCacheAppPath() { return cacheAppPath;}

    /**
     *  返回分享使用 路径
     */
    public String getSharePath(){return  sharePath;}
    /**
     * 空间大小信息 单位为字节
     */
    public StatFs getSpaceInfo() {
        // A new StatFs is built on every call, so the figures reflect the space at the moment of
        // the call.
        return  new StatFs(rootPath);
    }

    /**
     * API level 30 is Android 11 (R).
     */
    public static boolean isAndroid_R_AndLater(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            return true;
        }else{
            return false;
        }
    }
}
