/*
 * Sends one request over a fresh TCP connection and returns the first line of the reply as the
 * response text.
 */
package com.dalterex.libs.transport.impl.tcp;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.constant.TransportConstants;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.SendMsg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;


public class TCPSocketUtils {	
	private static final String TAG = "TCPSocketUtils";
	
	/**
	 * Connects to ip:port, writes the payload and reads at most one line. If the peer closes
	 * without sending, dataStr is empty. A read that exceeds TCP_TIME_OUT, or any other error,
	 * sets faultNo to TRANSPORT_LAYER_ERR and leaves dataStr as RspMsg initialised it. The socket
	 * is closed in every case.
	 */
	public static RspMsg sendCmd(InetAddress ip, int port, SendMsg msg) {
        RspMsg rsp = new RspMsg();
		Socket socket = null;
		try {
			socket = new Socket(ip, port);
			socket.setSoTimeout(TransportConstants.TCP_TIME_OUT);
			socket.setTcpNoDelay(true);
			// Linger of 100 seconds lets close() block while unsent data remains, up to that
			// limit.
			socket.setSoLinger(true, 100);
			socket.setKeepAlive(true);
			// The reply is decoded with the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream ou = socket.getOutputStream();
            ou.write(msg.getPayload());
            ou.flush();
            String responseLine;
            StringBuilder sb = new StringBuilder();
            if ((responseLine = br.readLine()) != null ) {
                sb.append( responseLine );
            }
            VLog.v(TAG,  "receive respond:" + sb);
            rsp.dataStr = sb.toString();
		}catch(Exception e) {
			e.printStackTrace();
            rsp.faultNo = ErrCode.TRANSPORT_LAYER_ERR;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					VLog.e(TAG, e.getMessage(), e);
				}
			}
		}

		return rsp;
	}
	
}
