/*
 * Shared network settings for the transport layer: a default device address, the HTTP method codes
 * compared with HttpSendMsg.httpMethod, ports, protocol names and a multicast address resolved
 * once when the class loads.
 */
package com.dalterex.libs.transport.constant;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkContast {
	public final static String XXX_DFT_IPADDR = "192.168.0.1";
	
	public static InetAddress multicastAddress;
	
	public static int HTTP_METHOD_POST = 1;
	public static int HTTP_METHOD_GET = 2;
	
	public static int COMM_DOWN_THREAD_NUM = 4;
	
	static {
		try {
			multicastAddress = InetAddress.getByName("238.238.238.238");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			// If resolution fails the address stays null, so users must check it before opening a
			// multicast socket.
			multicastAddress = null;
		}
	}
	
	public static int multicastPort = 3702;
	
	public static int HTTP_PORT = 80;
	public static int HTTPS_PORT = 443;
	public static String HTTP_PROTROL = "http";
	public static String HTTPS_PROTROL = "https";
	
	public static int ctrlPort = 6100;
	public static int avDataPort = 6200;
	public static int udpAvDataPort = 3703;
	
	public static String multicastStr = "hello|nvt";
}
