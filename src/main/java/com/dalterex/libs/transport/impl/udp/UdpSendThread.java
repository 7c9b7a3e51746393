/*
 * Runs a daemon loop that takes messages from a delay queue, turns each into a datagram for its
 * destination address and port, and sends it on the given socket. After each send it calls
 * notifyAll on itself so callers waiting for the queue to drain can recheck, then pauses 50 ms.
 * The loop ends when done() is called or any send fails, and the socket is closed on exit.
 */
package com.dalterex.libs.transport.impl.udp;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.model.SendMsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.TimeUnit;

public  class UdpSendThread extends Thread {
	private static final String TAG="UdpSendThread";
	protected boolean isDone=false;
	protected boolean isRunning=false;
	protected DelayQueue<SendMsg> sendQueue;
	protected DatagramSocket socket;

	public UdpSendThread(String name,DelayQueue<SendMsg> sendQueue, DatagramSocket socket){
		super(name);
		this.sendQueue=sendQueue;
		this.socket=socket;
		this.setDaemon(true);
	}
	
	public UdpSendThread(String name,DelayQueue<SendMsg> sendQueue) throws SocketException{
		// socket bound to any free local port
		this(name,sendQueue,new DatagramSocket());
	}
	
	/**
	 * 线程运行
	 */
	public void run() {
		try {
			isDone=false;
			isRunning=true;
			while (!isDone) {
				try {
					// The one-second poll lets the loop recheck isDone at least once a second
					// while the queue is empty.
					SendMsg sendMsg = sendQueue.poll(1, TimeUnit.SECONDS);
					if(sendMsg==null)
						continue;
					VLog.v(TAG,"send msg: "+sendMsg.payloadStr);
					this.socket.send(createDgPacket(sendMsg));
					synchronized(this){
						this.notifyAll();
					}
					Thread.sleep(50);
				} catch (Exception e) {
					// Any failure ends the thread and closes the socket, which UdpTransport also
					// gives its receiver.
					isDone=true;
					VLog.e(TAG,e);
				}
			}
		} finally {
			isRunning=false;
			if(this.socket!=null){
				VLog.v(TAG, "upd send socket is closed.");
				this.socket.close();
			}
		}   
		
    }
	
	public boolean isRunning(){
		return this.isRunning;
	}
	/**
	 * 设置停止标志
	 */
	public void done() {
		this.isDone = true;
	}
	

	private DatagramPacket createDgPacket(SendMsg sendMsg) {
		byte[] payload = sendMsg.getPayload();
		VLog.v(TAG, "send to :"+sendMsg.dstAddr.getHostAddress()+",port:" + sendMsg.dstPort);
		return new DatagramPacket(payload, payload.length, sendMsg.dstAddr, sendMsg.dstPort);
	}

}
