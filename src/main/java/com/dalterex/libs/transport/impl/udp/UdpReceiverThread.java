/*
 * Runs a daemon loop that reads datagrams of up to 1024 bytes from a socket it is given. Each
 * datagram goes to an optional data handler, or is wrapped as a UdpRspMsg on a blocking queue for
 * a consumer to take. done() sets a flag that is checked after each receive or 5-second timeout.
 * The socket is closed when the loop ends, and isRunning() lets callers poll for startup and
 * shutdown.
 */
package com.dalterex.libs.transport.impl.udp;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.IDataHandler;
import com.dalterex.libs.transport.model.AsynRspMsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

/**
 * Daemon thread that reads datagrams from the given socket and hands each one to the handler, or
 * queues it when there is no handler, until done() is called.
 */
public  class UdpReceiverThread extends Thread {
	private static final String TAG="UdpReceiverThread";
	protected boolean isDone=false;
	protected boolean isRunning=false;
	protected BlockingQueue<AsynRspMsg> rspQueue;
	protected DatagramSocket socket;
	private IDataHandler dataHandler;
	public UdpReceiverThread(String name, BlockingQueue<AsynRspMsg> queue, 
			DatagramSocket socket) throws SocketException{
		super(name);
		this.socket=socket;
		this.rspQueue=queue;
		//每次阻塞读取等待时间 5秒
		socket.setSoTimeout(5000);
		this.setDaemon(true);
	}
	
	public UdpReceiverThread(String name, BlockingQueue<AsynRspMsg> queue, 
			DatagramSocket socket, IDataHandler dataHandler) throws SocketException{
		this(name,queue,socket);
		this.dataHandler = dataHandler;
	}
	
	/**
	 * 线程运行
	 */
	public void run() {
		isDone=false;
		isRunning=true;
		try{
			VLog.v(TAG, "udp socket is start to receive...");
			while (!isDone) {
				// A fresh buffer is made on each pass; a datagram longer than 1024 bytes is cut to
				// 1024.
				byte[] data=new byte[1024];
				DatagramPacket dgPacket = new DatagramPacket(data, data.length);
				try {
					socket.receive(dgPacket);
					if (dataHandler != null){
						dataHandler.handleData(dgPacket.getData(), dgPacket.getLength());
					} else {
						rspQueue.put(createMsg(dgPacket, (InetSocketAddress) dgPacket.getSocketAddress()));
					}
					// Only handler deliveries wake threads waiting on this thread's monitor;
					// queued messages do not.
					if(dataHandler != null){
						synchronized (this) {
							this.notifyAll();
						}
					}
					Thread.sleep(2);
				}catch (Exception e) {
					VLog.w(TAG, e);
				}
			}
			VLog.v(TAG, "socket is stop or closed.");
		}finally{
			isRunning=false;
			if(this.socket!=null)
				this.socket.close();
		}
	}
	
	public boolean isRunning(){
		return this.isRunning;
	}
	/**
	 * 设置停止标志
	 */
	public void done() {
		isDone = true;
	}
	

	private AsynRspMsg createMsg(DatagramPacket dgPacket,
			InetSocketAddress remoteSock) {
		VLog.v(TAG, "[receive data]:"+new String(dgPacket.getData(),0,dgPacket.getLength()));
		return new UdpRspMsg(dgPacket.getData(), dgPacket.getLength(), remoteSock.getAddress(), remoteSock.getPort());
	}

}
