/*
 * Maps an integer code to a newly built HTTP, UDP or TCP implementation of ITransport, creating a
 * fresh instance on each call.
 */
package com.dalterex.libs.transport;

import com.dalterex.libs.transport.impl.http.HttpTransport;
import com.dalterex.libs.transport.impl.tcp.TcpTransport;
import com.dalterex.libs.transport.impl.udp.UdpTransport;

public class TransportFactory {
	public static final int HTTP_TRANSPORT = 1;
	public static final int UDP_TRANSPORT = 2;
	public static final int TCP_TRANSPORT = 3;
	 
	public static ITransport getTransportLayer(int transportType) {
		ITransport transport = null;
		switch(transportType) {
		case HTTP_TRANSPORT :
			transport = new HttpTransport();
			break;
		case UDP_TRANSPORT :
			transport = new UdpTransport();
			break;
		case TCP_TRANSPORT :
			transport = new TcpTransport();
			break;
		}
		// Any code other than 1, 2 or 3 matches no case, so null is returned.
		return transport;
	}
}
