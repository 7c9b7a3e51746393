/*
 * Holds a reply from a network peer as raw bytes, along with the sender's address and port, and
 * can read it back as UTF-8 text.
 */
package com.dalterex.libs.transport.model;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;

public class AsynRspMsg extends RspMsg {
    public byte[] payload;
    public int payloadLength;
    public InetAddress fromAddr;
    public int fromPort;

    /**
     * Copies only the first len bytes of rawMsg, so the caller can reuse its receive buffer. A len
     * larger than rawMsg throws IndexOutOfBoundsException.
     */
    public AsynRspMsg(byte[] rawMsg, int len, InetAddress fromAddr, int fromPort){
        payload = new byte[len];
        System.arraycopy(rawMsg, 0, payload, 0, len);
        this.payloadLength = len;
        this.fromAddr = fromAddr;
        this.fromPort = fromPort;
    }
    public String payload2String(){
        String rspEntity = "";
        try {
            // UTF-8 is always supported, so the catch should not run; if it did, the result would
            // be an empty string.
            rspEntity = new String(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return rspEntity;
    }
    @Override
    public String toString() {
        return payload2String();
    }

}
