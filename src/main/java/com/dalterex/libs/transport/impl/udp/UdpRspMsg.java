/*
 * Carries a received datagram's bytes, length, sender address and port as an AsynRspMsg.
 */
package com.dalterex.libs.transport.impl.udp;

import com.dalterex.libs.transport.model.AsynRspMsg;

import java.net.InetAddress;

public class UdpRspMsg extends AsynRspMsg {
	
	public UdpRspMsg(byte[] data, int length, InetAddress addr, int portNum) {
		super(data, length, addr, portNum);
	}
	
}
