/*
 * Contract for a transport: init takes the connection info that getConInfo later returns,
 * sendSynCmd returns a response for a sent message, and download and upload move files while
 * reporting to progress listeners, with download taking a breakpoint flag.
 */
package com.dalterex.libs.transport;

import com.dalterex.libs.transport.exception.TransportUnInitiallizedException;
import com.dalterex.libs.transport.listener.DownloadProgressListener;
import com.dalterex.libs.transport.listener.UploadProgressListener;
import com.dalterex.libs.transport.model.ConnInfo;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.SendMsg;

import java.io.File;

public interface ITransport {
    void init(ConnInfo conInfo) throws TransportUnInitiallizedException;

    ConnInfo getConInfo();

    RspMsg sendSynCmd(SendMsg sendMsg);

    void download(String url, File dest, DownloadProgressListener progressListener, boolean breakpoint);

    void upload(String url, File source, UploadProgressListener progressListener);

    /**
     * Sets the download bandwidth mode.
     *
     * @param mode
     *         bandwidth mode
     */
    void setDownloadBandwidthMode(int mode);
}
