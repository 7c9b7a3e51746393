/*
 * Outgoing message that addresses a device by IP and port, with the payload held as a string. It
 * implements Delayed, but reports zero delay and equal ordering for every message, so each one is
 * due at once.
 */
package com.dalterex.libs.transport.model;

import java.net.InetAddress;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class SendMsg implements Delayed {
    protected int channelId = 0;
    public Terminal device;
    public InetAddress dstAddr;
    public int dstPort;
    public Object sendCmd;
    public String sendCmdStr;
    public Object paramObj;
    public String payloadStr;

    /**
     * Both terminal constructors copy the terminal's address and command port when the message is
     * built. Later changes to the terminal don't reach this message. A null terminal throws
     * NullPointerException.
     */
    public SendMsg(Terminal device) {
        this.device = device;
        this.dstAddr = device.getInetAddress();
        this.dstPort = this.device.cmdPort;
    }

    public SendMsg(Terminal device, String payload) {
        this.device = device;
        this.dstAddr = device.getInetAddress();
        this.dstPort = this.device.cmdPort;
        this.payloadStr = payload;
    }

    /**
     * Builds a message with no terminal, so device stays null.
     */
    public SendMsg(InetAddress dstAddr, int dstPort, String payload) {
        this.dstAddr = dstAddr;
        this.dstPort = dstPort;
        this.payloadStr = payload;
    }

    public byte[] getPayload() {
        if (payloadStr != null) {
            // Uses the platform default charset, so non-ASCII text can encode differently on
            // different platforms.
            return payloadStr.getBytes();
        } else {
            // A null payload gives an empty array, not null.
            return new byte[0];
        }
    }

    @Override
    public int compareTo(Delayed o) {
        // Every message compares equal to every other, so no order among them is set here.
        return 0;
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // A delay of zero means each message is due immediately.
        return 0;
    }

    @Override
    public String toString() {
        return "SendMsg{" +
                "channelId=" + channelId +
                ", device=" + device +
                ", dstAddr=" + dstAddr +
                ", dstPort=" + dstPort +
                ", sendCmd=" + sendCmd +
                ", sendCmdStr='" + sendCmdStr + '\'' +
                ", paramObj=" + paramObj +
                ", payloadStr='" + payloadStr + '\'' +
                '}';
    }
}
