/*
 * Transport settings: 32768-byte video buffer, command URL prefix, 60000 ms TCP timeout and
 * receive-log switch.
 */
package com.dalterex.libs.transport.constant;

public class TransportConstants {

	public static int VIDEO_DIRECT_DATA_BUF_SIZE =  32*1024;
	public static String HTTP_URL_PRE = "/vcam/cmd.cgi?cmd=";
	public final static int TCP_TIME_OUT = 1*60*1000;
	public static boolean IS_SHOW_REC_LOG = false;
}
