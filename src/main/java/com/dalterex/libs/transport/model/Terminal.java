/*
 * Describes a device: an API type code chosen from the constants, a session string, a network
 * address, and the command and audio/video ports. The ports default to shared network constants.
 */
package com.dalterex.libs.transport.model;

import com.dalterex.libs.transport.constant.NetworkContast;

import java.net.InetAddress;

public class Terminal {
    /**
     * Eight type codes, 0 to 7. Code 0 is the default given to devApiType.
     */
    public static final int DEV_API_TYPE_XX = 0;
    public static final int DEV_API_TYPE_NVT = 1;
    public static final int DEV_API_TYPE_MSTAR = 2;
    public static final int DEV_API_TYPE_HISILICON = 3;
    public static final int DEV_API_TYPE_JIELI = 4;
    public static final int DEV_API_TYPE_NELLO = 5;
    public static final int DEV_API_TYPE_ALLWIN = 6;
    public static final int DEV_API_TYPE_GOPLUS = 7;

    public int devApiType = DEV_API_TYPE_XX;
    public String session;
    /**
     * Stays null unless a subclass or same-package code sets it. A SendMsg built from a terminal
     * that was never given an address gets a null destination.
     */
    protected InetAddress intetAddr = null;
    public int cmdPort = NetworkContast.ctrlPort;
    public int avDataPort = NetworkContast.avDataPort;

    public InetAddress getInetAddress() {
        return intetAddr;
    }

}
