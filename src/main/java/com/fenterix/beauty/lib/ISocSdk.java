/*
 * Picks the image source by SoC type: SOC_BEKEN gets a new BekenSdk, any other value the shared
 * BlSdk instance. Callers set a listener, then start and stop.
 */
package com.fenterix.beauty.lib;

import com.fenterix.beauty.lib.beken.BekenSdk;
import com.fenterix.beauty.lib.jpeg.BlSdk;

public interface ISocSdk {
    int SOC_BOLIU = 1;
    int SOC_BEKEN = 2;
    int SOC_USB = 3;

    static ISocSdk getSocSdk(int socType){
        if (SOC_BEKEN == socType){
            return new BekenSdk();
        }
        return BlSdk.getInstance();
    }

    public void setJpegListener(BlSdk.JpegListener listener);

    public void start(String ip);

    public void stop();
}
