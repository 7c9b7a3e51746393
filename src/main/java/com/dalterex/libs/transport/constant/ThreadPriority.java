/*
 * Thread priorities: decoding at maximum (10), TCP video data 9, frame rendering 8, parallel
 * downloads normal (5).
 */
package com.dalterex.libs.transport.constant;

public class ThreadPriority {

	public final static int VIDEO_DATA_DECODE_PRIORITY = Thread.MAX_PRIORITY;
	public final static int VIDEO_FRAME_REND_PRIORITY = 8;
	public final static int VIDEO_TCP_DATA_PRIORITY = 9;
	public final static int DOWN_PARALLEL_PRIORITY = Thread.NORM_PRIORITY;
}
