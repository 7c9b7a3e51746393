/*
 * Callbacks for one download: a start with the total size in bytes, running byte counts and
 * percentages, then finish, stop with a reason, or an error.
 */
package com.dalterex.libs.transport.listener;

import com.dalterex.libs.transport.exception.TransportException;

public interface DownloadProgressListener {
    /**
     * @param totalSize 文件总大小，单位：Byte
     */
    void onStart(long totalSize);
    
    void onDownloadSize(long downSize);
    
    void onDownloadPercent(float percent);
    
    void onFinish(String localPath);
    
    void onStopped(String localPath, String reason);
    
    void onDownError(TransportException ex);
    
    boolean isInterrupt();
}
