/*
 * Marks a received TCP chunk and its sender's address and port as an AsynRspMsg.
 */
package com.dalterex.libs.transport.impl.tcp;

import com.dalterex.libs.transport.model.AsynRspMsg;

import java.net.InetAddress;

public class TcpRspMsg extends AsynRspMsg {
    public TcpRspMsg(byte[] buf, int len, InetAddress addr, int port) {
        super(buf, len, addr, port);
    }
}
