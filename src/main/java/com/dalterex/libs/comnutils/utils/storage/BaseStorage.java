package com.dalterex.libs.comnutils.utils.storage;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.dalterex.libs.comnutils.utils.FileUtils;

import java.io.File;

/**
 * Picks one root directory and derives the app's paths from it. When the root is missing or not
 * writable, every derived path stays null and storageOk stays false.
 */
public class BaseStorage {
    public Context context;
    /** emmc 空间, 就是手机的硬盘*/
    public final static int TYPE_EMMC   = 1;
    /** access外置的SDcard, 需要读写权限*/
    public final static int TYPE_EXTERNAL = 2;
    /** 优先选择 空间最大的, 一般是外置SD*/
    public final static int TYPE_PRIORITY_SPACE = 3;

    /**
     * 存储根路径
     */
    public String rootPath = null;
    public boolean storageOk = false;

    /**用户可见区域的路径*/
    public String userPath = null;

    /**
     * 根路径不可变, 依赖包名
     * eg. sdcard/android/data/package
     */
    public String androidDataPath = null;
    /**app间分享文件的路径*/
    public String sharePath = null;

    /**临时路径*/
    public String cacheTmpPath = null;
    /**应用缓存区域*/
    public String cacheAppPath = null;

    /**
     * 初始化存储器
     * @param type 存储空间选择，
     *             {@link BaseStorage#TYPE_EXTERNAL}, {@link BaseStorage#TYPE_EMMC},{@link BaseStorage#TYPE_PRIORITY_SPACE}
     * @param userRoot 用户可见的文件夹, 推荐在app名字下
     */
    public BaseStorage(Context context, int type, String userRoot) {
        this.context = context;
        //根路径
        switch (type) {
            case TYPE_EXTERNAL:
                // If external storage is not mounted, rootPath stays null and no directories are
                // created.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                break;

            // Unknown type values fall through here to the app's files directory on the internal
            // storage, which the app can write.
            case TYPE_EMMC:
            default:
                rootPath = context.getFilesDir().getAbsolutePath();
                break;

            case TYPE_PRIORITY_SPACE:
                // Starts from the app's files directory on the data partition and switches to
                // external storage only when it is mounted and its total size, not its free space,
                // is larger. Example: 64 GB external against 32 GB data picks external.
                rootPath = context.getFilesDir().getAbsolutePath();
                String exter = null;
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    exter = Environment.getExternalStorageDirectory().getAbsolutePath();
                    long exterSpace = new StatFs(exter).getTotalBytes();
                    long emmcSpace = new StatFs(rootPath).getTotalBytes();
                    if(exterSpace > emmcSpace){
                        rootPath = exter;
                    }

                }
                break;
        }

        // Only this branch sets storageOk and fills the paths.
        if (!TextUtils.isEmpty(rootPath)
                && FileUtils.isWriteable(rootPath)) {
            storageOk = FileUtils.isWriteable(rootPath);
            initPaths(userRoot);
        }
    }

    /**
     * 初始化所有需要的路径
     * @param userRoot
     */
    public final void initPaths(String userRoot) {
        //用户可见的根路径, 提前创建
        userPath = new File(rootPath, userRoot).getAbsolutePath();
        // userPath is rootPath joined with userRoot. An empty userRoot gives rootPath itself, and
        // a null one throws from File.
        FileUtils.createIfNoExists(userPath);

        // Example: root /storage/emulated/0 and package com.example.app give
        // /storage/emulated/0/Android/data/com.example.app, with tmp and app beneath it. sharePath
        // instead always sits under getFilesDir().
        androidDataPath = new File(rootPath, "/Android/data/"
                + context.getPackageName()).getAbsolutePath();
        //tmp cache
        cacheTmpPath = new File(androidDataPath, "tmp").getAbsolutePath();
        //app cache
        cacheAppPath = new File(androidDataPath, "app").getAbsolutePath();
        //分享path
        sharePath = new File(context.getFilesDir(), "shares").getAbsolutePath();

        //创建tmp cache 和 app cache
        FileUtils.createIfNoExists(cacheTmpPath);
        FileUtils.createIfNoExists(cacheAppPath);
        //app间分享路径
        FileUtils.createIfNoExists(sharePath);
    }


    /**
     * 获取根路径
     * @return
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * 获取用户可见的文件夹
     * @return
     */
    public String getUserPath() {
        return userPath;
    }

    /**
     * 获取存储器的总体信息
     * @return
     */
    public StatFs getSpaceInfo() {
        // Needs a non-null rootPath, so check isStorageOk() first.
        return new StatFs(rootPath);
    }

    /**
     * 是否准备完毕
     * @return
     */
    public boolean isStorageOk() {
        return storageOk;
    }

    /**
     * 获取app间分享文件
     */
    public String getSharePath() {
        return sharePath;
    }

    /**
     * 获取app的临时文件区域
     */
    public String getCacheTmpPath() {
        return cacheTmpPath;
    }

    /**
     * 获取app的cache目录
     */
    public String getCacheAppPath() {
        return cacheAppPath;
    }

    /**
     * android/data, 包名下
     * @return
     */
    public String getAndroidDataPath() {
        return androidDataPath;
    }
}
