/*
 * Callbacks for an upload: a start with the file size in bytes, running uploaded byte counts,
 * completion with local and remote paths, an error, and an upgrade outcome.
 */
package com.dalterex.libs.transport.listener;

public interface UploadProgressListener {
    /**
     * @param fileSize 文件总大小，单位：Byte
     */
    void onStart(long fileSize);

    void onUploadSize(long upSize);

    void onFinish(String localPath, String remotePath);

    void onUpError(Exception ex);

    void onUpgradeFinish(boolean success, boolean isNeedUpgrade);
}
