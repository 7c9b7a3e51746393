/*
 * Base for long-connection transports: it keeps public lifecycle flags and gives empty default
 * bodies for start, stop, setDataHandler and bandwidth mode, so subclasses override only what they
 * need.
 */
package com.dalterex.libs.transport;

import com.dalterex.libs.transport.exception.TransportUnInitiallizedException;

public abstract class LongConnTransport implements ITransport {
    public boolean isInited = false;
    public boolean isRunning = false;
    public boolean isPaused = false;
    public boolean isStopped = false;


    public void start() throws TransportUnInitiallizedException {
    }

    public void stop() throws TransportUnInitiallizedException {
    }

    public void stop(boolean waitTransfinish) throws TransportUnInitiallizedException {
    }

    public void setDataHandler(IDataHandler dataHandler) {
    }

    @Override
    public void setDownloadBandwidthMode(int mode) {
    }
}
