/*
 * Provides a UDP transport over one MulticastSocket shared by a sender thread that drains a delay
 * queue and a receiver thread that fills a blocking queue or calls a data handler. Calls must run
 * init(), then start(), then stop(). start() waits until both threads run and sends a "start"
 * message to the configured address. stop() sends "stop", waits for the send queue to drain, and
 * then waits for both threads to end. Callers read replies with recv(), and can send to the
 * configured peer or the multicast group, optionally blocking until the queue is empty.
 */
package com.dalterex.libs.transport.impl.udp;

import android.util.Log;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.IDataHandler;
import com.dalterex.libs.transport.LongConnTransport;
import com.dalterex.libs.transport.constant.NetworkContast;
import com.dalterex.libs.transport.exception.TransportUnInitiallizedException;
import com.dalterex.libs.transport.listener.DownloadProgressListener;
import com.dalterex.libs.transport.listener.UploadProgressListener;
import com.dalterex.libs.transport.model.AsynRspMsg;
import com.dalterex.libs.transport.model.ConnInfo;
import com.dalterex.libs.transport.model.RspMsg;
import com.dalterex.libs.transport.model.SendMsg;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UdpTransport extends LongConnTransport {
	private static final String TAG = "UdpTransportLayer";

	private UdpReceiverThread receiverThread;
	private UdpSendThread senderThread;

	private InetAddress udpAddr;
	private int multicastTtl=5;
	
	private ConnInfo connInfo;
	private IDataHandler dataHandler;
	
	// 阻塞型队列（生产者消费者）
	private LinkedBlockingQueue<AsynRspMsg> recvQueue = new LinkedBlockingQueue<AsynRspMsg>();

	private DelayQueue<SendMsg> sendQueue = new DelayQueue<SendMsg>();

	private static final int UDP_MSG_SEND_NUM = 1;// 默认发送1次

	/*
	 * 初始化udp通道 主要是创建DatagramSocket，以及端口设置
	 */
	public void init(ConnInfo connInfo) throws TransportUnInitiallizedException {
		this.connInfo = connInfo;
		try {
			MulticastSocket dataSocket =  new MulticastSocket(this.connInfo.port);
			VLog.v(TAG, "connInfo.port = " + this.connInfo.port);
			// Only the AV data port is joined to the multicast group, and only if the socket
			// really bound to it; any other port number is replaced by the bound port, so a port
			// of 0 becomes the ephemeral one chosen.
			if (this.connInfo.port == NetworkContast.udpAvDataPort) {
				dataSocket.setTimeToLive(this.multicastTtl);
				if (dataSocket.getLocalPort() == NetworkContast.udpAvDataPort) {
					dataSocket.joinGroup(NetworkContast.multicastAddress);
				} else {
					throw new TransportUnInitiallizedException(
							"Unable to bind multicast socket to multicast port,port is used:"
									+ NetworkContast.udpAvDataPort);
				}
			}else{
				this.connInfo.port = dataSocket.getLocalPort();
			}
			this.senderThread = new UdpSendThread("send thread", sendQueue,
					dataSocket);
			// The handler is read here, so setDataHandler() must come before init() for the
			// receiver to use it.
			this.receiverThread = new UdpReceiverThread("udp rec thread",
					recvQueue, dataSocket,dataHandler);
			this.isInited = true;
		} catch (IOException e) {
			throw new TransportUnInitiallizedException(
					"Unable to open main socket." + e.getLocalizedMessage(), e);
		}
		try {
			this.udpAddr = InetAddress.getByName(this.connInfo.ipAddr);
		} catch (UnknownHostException e) {
			// With no address, the "start" message would end the send thread and close the socket.
			this.isInited = false;
			this.receiverThread.socket.close();
			throw new TransportUnInitiallizedException("Unknown host:" + this.connInfo.ipAddr, e);
		}
	}

	/**
	 * 开启线程，发送状态
	 */
	public void start() throws TransportUnInitiallizedException {
		if (!this.isInited)
			throw new TransportUnInitiallizedException(
					"start() called before init(). transport layer is not initialized.");
		senderThread.start();
		receiverThread.start();
		// Polls every 100 ms until both run() methods have set their flags; an interrupt stops the
		// wait early.
		while(!receiverThread.isRunning() || !senderThread.isRunning()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		this.isRunning = true;
		send(new SendMsg(udpAddr, connInfo.port, "start"), false);
	}

	public ConnInfo getConInfo() {
		return this.connInfo;
	}
 

	@Override
	public void download(String remoteFileName, File outputFile,
			final DownloadProgressListener downloadProgressListener,
			boolean resumeBroken) {
	}

	@Override
	public void upload(String remoteFileDir, File localFile,
			UploadProgressListener uploadProgressListener) {
	}

	@Override
	public RspMsg sendSynCmd(SendMsg cmd) {
		throw new UnsupportedOperationException(
				"UdpTransportLayer is not support this operation.");
	}

	/**
	 * 添加发送的消息队列
	 * 
	 * @param sendMsg
	 */
	public void send(SendMsg sendMsg, boolean blockUntilSent) {
		Log.v(TAG, "message = " + sendMsg + ", blockUntilSent = " + blockUntilSent);
		// blockUntilSent waits until the whole queue is empty, not just this message, and relies
		// on the sender's notifyAll after each send.
		sendQueue.add(sendMsg);
		if(blockUntilSent){
			//msg is still in queue, wait it to receive. The check is made under the lock, so the
			//sender's notify cannot fall between it and the wait; an ended sender is not waited for.
			synchronized (senderThread) {
				while(!sendQueue.isEmpty() && senderThread.isRunning()){
					try {
						senderThread.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public void sendMulticast(SendMsg sendMsg) {
		// The message object is changed in place, so its original destination is lost.
		sendMsg.dstAddr = NetworkContast.multicastAddress;
		sendMsg.dstPort = NetworkContast.multicastPort;
		send(sendMsg, false);
	}
	
	public void sendMulticastBlocking(SendMsg sendMsg) throws InterruptedException {
		sendMsg.dstAddr = NetworkContast.multicastAddress;
		sendMsg.dstPort = NetworkContast.multicastPort;
		send(sendMsg,true);
	}
	
	/**
	 * 提供可以异步接收信息的方法
	 * 
	 * @return
	 */
	public AsynRspMsg recv() {
		try {
			// Blocks until a datagram is queued, and an interrupt returns null; nothing is queued
			// while a data handler is set.
			return recvQueue.take();
		} catch (InterruptedException e) {
		}
		return null;
	}
	
	public AsynRspMsg recv(long timeout) {
		try {
			// Waits up to timeout milliseconds and returns null on timeout or interrupt; for
			// example, recv(500) with an empty queue gives null after half a second.
			return recvQueue.poll(timeout,TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
		}
		return null;
	}


	@Override
	public void stop() {
		if (!this.isRunning)
			return;
		this.send(new SendMsg(udpAddr, connInfo.port, "stop"),false);
		try {
			// A sender that ended on a send error empties the queue no more, so it is not waited for.
			synchronized (senderThread) {
				while(!sendQueue.isEmpty() && senderThread.isRunning()){
					try {
						senderThread.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			// The flags are set only after the stop message has left the queue, so it is sent
			// before the sender exits; the receiver may take up to its 5-second socket timeout to
			// notice.
			this.receiverThread.done();
			this.senderThread.done();
			while(receiverThread.isRunning() || senderThread.isRunning()){
				try {
					VLog.v(TAG, "receiverThread.isRunning():"+receiverThread.isRunning()
							+",senderThread.isRunning()"+senderThread.isRunning());
					Thread.sleep(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		} finally {
			// Clearing isInited means a new init(), which builds new threads, is needed before the
			// next start().
			this.isRunning=false;
			this.isInited = false;
		}
	}
	
	@Override
	public void setDataHandler(IDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	@Override
	public synchronized void stop(boolean forceStopTimeout) {
		stop();
	}

}
