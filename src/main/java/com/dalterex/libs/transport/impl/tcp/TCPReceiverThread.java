/*
 * Runs a receiver thread for one TCP endpoint. It reads either with blocking reads on a Socket or
 * by polling a non-blocking SocketChannel through a Selector. Each chunk goes to an IDataHandler
 * or, when none is set, is queued as a TcpRspMsg. run() picks the mode chosen at construction, and
 * its finally block always calls the listener's onEnd, closes the I/O, passes the fault code to
 * handleDataException and clears isRunning. Other threads steer the loop through
 * pauseData/resumeData, which share this object's monitor with the read loops, and through done(),
 * which sets isDone and interrupts.
 */
package com.dalterex.libs.transport.impl.tcp;

import android.util.Log;

import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.IDataHandler;
import com.dalterex.libs.transport.OnLongConnTracsportListener;
import com.dalterex.libs.transport.constant.TransportConstants;
import com.dalterex.libs.transport.model.AsynRspMsg;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

public class TCPReceiverThread extends Thread {	
	private static final String TAG = "TCPReceiverThread";
	/**
	 * Set by done() on another thread and tested on every loop pass, so it must be volatile for
	 * the change to be seen.
	 */
	protected volatile boolean isDone = false;
	/**
	 * True from the start of run() until its finally block ends; TcpTransport polls it to wait for
	 * startup and shutdown.
	 */
	protected volatile boolean isRunning = false; 
	/**
	 * Lets the owner avoid a second Thread.start, which would throw IllegalThreadStateException.
	 */
	boolean hasBeenStarted = false;
	/**
	 * Checked only at the top of each loop pass, so a read already blocked is not cut short by
	 * pausing.
	 */
	protected volatile boolean isPause = false;

	private IDataHandler dataHandler = null;
	/**
	 * Used only when dataHandler is null; put() blocks while the queue is full, which stalls
	 * reading.
	 */
	protected BlockingQueue<AsynRspMsg> rspQueue = null;
	
	protected Socket socket = null;
	private InputStream in;
	private SocketChannel channel = null;
	private Selector selector = null;
	private boolean isUseNio = true;

	/**
	 * Milliseconds with no ready key, or with no data read, after which the NIO loop ends with
	 * AV_TCP_DISCONNECTED.
	 */
	private static final long SELECT_TIME_OUT = 40000;
	/**
	 * param must be a SocketChannel when isUseNio is true and a Socket otherwise, or the cast
	 * fails here. The channel need not be connected yet, because handleNio completes a pending
	 * connect through OP_CONNECT.
	 */
	public TCPReceiverThread(String threadName, boolean isUseNio, BlockingQueue<AsynRspMsg> rspQueue, Object param, IDataHandler dataHandler) throws IOException {
		super(threadName);
		this.isUseNio = isUseNio;
		if (isUseNio) {
			channel = (SocketChannel) param;
		}else {
			socket = (Socket) param;
		}
		this.rspQueue = rspQueue;
		this.dataHandler = dataHandler;

	}
	
	
	@Override
    public void run() {
    	// Set here rather than in start() so that isRunning only turns true once the thread is
    	// actually executing.
    	isDone = false;
    	isRunning = true;
    	try {
    		// Listener failures are swallowed so they cannot keep the read loop from starting.
    		if (listener != null) {
    			listener.onStart();
    		}
    	}catch(Exception e){}
    	// Stays 0 for a normal end (done() or the peer closing); any exception that escapes a loop
    	// becomes AV_TCP_EXP.
    	int faultNo = 0;
    	try {
        	if (isUseNio) {
        		faultNo = handleNio();
			}else {
				faultNo = handlerSocket();
			}
    	}catch(Exception e1) {
			VLog.e(TAG, e1);
			faultNo = ErrCode.AV_TCP_EXP;
		} finally {
			try {
				if (listener != null) {
					listener.onEnd();
				}
	    	}catch(Exception e){}
			// This closes the same Socket or channel object the owner passed in, so the connection
			// itself ends here.
			closeIO();
			try {
				// Runs after closeIO, so the handler learns of the fault with the connection
				// already closed; with a null handler the call throws and the empty catch absorbs
				// it.
				dataHandler.handleDataException(faultNo);
			} catch (Exception e1) {
			}
			// Cleared last, so a caller polling isRunning() only proceeds once cleanup and the
			// fault report are done.
			isRunning = false;
		}
    }
	
	/**
	 * Each resource is closed in its own try so one failure cannot leave the others open. socket,
	 * selector and channel are nulled so a second call, from done(true) and then from run's
	 * finally, skips them.
	 */
	private void closeIO() {
		IoUtils.closeSilently(in);
		if (socket != null) {
			try {
				socket.close();
			} catch (Throwable e) {
			}
			socket = null;
		}
		if (selector != null) {
			try {
				selector.close();
			} catch (Throwable e) {
			}
			selector = null;
		}
		if (channel != null) {
			try {
				channel.close();
			} catch (Throwable e) {
			}
			channel = null;
		}
	}
	
	/**
	 * Blocking loop that reuses one buf for every read, so only the first len bytes of each chunk
	 * are valid. It returns 0 on end of stream or after done(). Read errors, including a
	 * SocketTimeoutException when the socket has SO_TIMEOUT set, propagate to run(), which reports
	 * AV_TCP_EXP.
	 */
	private int handlerSocket() throws IOException, InterruptedException {
		in = socket.getInputStream();
		int maxBufSize = TransportConstants.VIDEO_DIRECT_DATA_BUF_SIZE;
		byte[] buf = new byte[maxBufSize];
		int len = 0;
		VLog.v(TAG, "start receive data from:" + socket.getInetAddress().getHostAddress());
		while (!isDone) {
			if(isPause){
				// While paused, the thread waits on this until resumeData() calls notifyAll, then
				// rechecks isDone before reading. isPause is checked again under the lock, so a
				// resumeData() that came before the wait is not missed.
				synchronized (this) {
					if (isPause) {
						this.wait();
					}
					continue;
				}
			} else {
				// interrupt() does not unblock a java.io socket read, so done() takes effect here
				// only on the next data or when done(true) closes the socket.
				len = in.read(buf, 0, maxBufSize);
			}
			if(-1 == len){
				VLog.v(TAG, "pear socket closed exception.");
				return 0;
			}
			if (TransportConstants.IS_SHOW_REC_LOG) Log.d("@@", "buf length:" + len);

			if (dataHandler != null) {
				dataHandler.handleData(buf, len);
			}else {
				rspQueue.put(createMsg(buf, len));
				VLog.v(TAG, "rspQueue size:"+rspQueue.size()+",data num: "+ len);
			}
		}	
		VLog.v(TAG, "TCPReceiverThread is stoped");
		return 0;
	}
    
	/**
	 * NIO loop: registers for OP_CONNECT, completes the connect, then switches the key to OP_READ.
	 * Polling the selector every 10 ms keeps isDone and isPause checked without traffic. For
	 * example, if no select has been ready for over 40000 ms, the loop breaks and returns
	 * AV_TCP_DISCONNECTED.
	 */
	private int handleNio() throws IOException, InterruptedException {
		int faultNo = 0;
		// The ByteBuffer and buf share one size, so copying out a single read can never overflow
		// buf.
		ByteBuffer buffer = ByteBuffer.allocate( TransportConstants.VIDEO_DIRECT_DATA_BUF_SIZE );
		int maxBufSize = TransportConstants.VIDEO_DIRECT_DATA_BUF_SIZE;
		byte[] buf = new byte[maxBufSize];
		int len = 0;
		VLog.v(TAG, "start receive data with nio.");
		if (selector == null) {
			this.selector = Selector.open();
		}
		channel.register(selector, SelectionKey.OP_CONNECT);
		long selectTimeStart = System.currentTimeMillis();
		long readTimeStart = System.currentTimeMillis();
		while(!isDone){
			// While paused, nothing is read, as in blocking mode; the timeouts count from the resume.
			if (isPause) {
				synchronized (this) {
					if (isPause) {
						this.wait();
					}
				}
				selectTimeStart = readTimeStart = System.currentTimeMillis();
				continue;
			}
			// The short timeout bounds how long done() or pauseData() take to be noticed; the
			// interrupt from done() also wakes select early.
			int rs = selector.select(10);
			if (rs > 0){
				selectTimeStart = System.currentTimeMillis();
			}else {
				if (TransportConstants.IS_SHOW_REC_LOG) Log.v(TAG, "selector.select <= 0:" + Thread.currentThread().getName());
				if (System.currentTimeMillis() - selectTimeStart > SELECT_TIME_OUT) {
					VLog.v(TAG, "handleNio socket read data time out 1");
					faultNo = ErrCode.AV_TCP_DISCONNECTED;
					break; 
				}
				continue;
			}
			Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
			while(keys.hasNext()){
			   SelectionKey key = keys.next();
			   // Selected keys must be removed by hand, or the same key would be reported again on
			   // the next select.
			   keys.remove();

			   if (key.isConnectable()) {
				   SocketChannel cnnChannel = (SocketChannel)key.channel();
			        if( cnnChannel.isConnectionPending()){
			            cnnChannel.finishConnect();
			        }
                    // Registering again with the same selector replaces this key's OP_CONNECT
                    // interest with OP_READ.
                    cnnChannel.register( selector, SelectionKey.OP_READ );
					VLog.v(TAG, "start receive data with nio connected.");
                    continue;
			    } 
			   if(key.isReadable()) {
				   SocketChannel cnnChannel = (SocketChannel)key.channel();
				   // Resets position to 0 so the full capacity is free for this read.
				   buffer.clear();
				   if (!cnnChannel.isConnected()) {
					   return ErrCode.AV_TCP_DISCONNECTED;
				   }
				   try {
					   len = cnnChannel.read(buffer);		  
					   // A read of 0 bytes falls to the timeout check. The loop then ends only 40 s
					   // after the last data arrived.
					   if (len > 0) {
						   readTimeStart = System.currentTimeMillis();
						   if (TransportConstants.IS_SHOW_REC_LOG) Log.v(TAG, "read data num:" + len + ":" + Thread.currentThread().getName());
						   // flip sets the limit at len, so get copies exactly the bytes just
						   // read.
						   buffer.flip();
						   buffer.get(buf, 0, len);
						   if (dataHandler != null) {
							   long start = System.currentTimeMillis();
							   dataHandler.handleData(buf, len);				
							   if (TransportConstants.IS_SHOW_REC_LOG) Log.d("@@", "buf length:" + len + ":" + Thread.currentThread().getName());				
							   if (TransportConstants.IS_SHOW_REC_LOG) Log.v(TAG, "cost:" + (System.currentTimeMillis() - start));
						   }else {
							   rspQueue.put(createMsg(buf, len));
							   VLog.v(TAG, "rspQueue size:"+rspQueue.size()+",data num: "+ len);
						   }
					   }else if (len < 0) {
						   // -1 means the peer closed its side, a normal end with fault 0 as in
						   // blocking mode.
						   VLog.v(TAG, "peer socket closed.");
						   return 0;
					   }else {
						   if (System.currentTimeMillis() - readTimeStart > SELECT_TIME_OUT) {
							   VLog.v(TAG, "handleNio socket read data time out 2");
							   return ErrCode.AV_TCP_DISCONNECTED;
						   }
					   }

				   }catch(Exception e) {
					   // A read error, such as a reset by the peer, ends the loop with 4118 as in
					   // blocking mode; other errors are only logged, and the loop keeps selecting.
					   VLog.w(TAG, e.getMessage());
					   if (e instanceof IOException) {
						   return ErrCode.AV_TCP_EXP;
					   }
				   }

			   } else {
					if (TransportConstants.IS_SHOW_REC_LOG) Log.v(TAG, "isReadable : false");
				}

			}
		}

		return faultNo;
	}	

	public boolean isRunning() {
		return isRunning;
	}
	public boolean hasBeenStarted() {
		return hasBeenStarted;
	}
	
	@Override
	public synchronized void start(){
		hasBeenStarted = true;
		super.start();
	}
	
	public void pauseData(){
		isPause = true;
	}
	
	public void resumeData(){
		isPause = false;
		synchronized (this) {
			this.notifyAll();
		}
	}
	
	public void done(boolean force) {
		isDone = true;
		if (force) {
			closeIO();
		}
		interrupt();
	}
	
	private AsynRspMsg createMsg(byte[] buf, int len) {
		Socket socket = isUseNio ? channel.socket() : this.socket;
		VLog.v(TAG, "[receive data size]:" + len
				+ ",from " + socket.getInetAddress().getHostAddress());
		return new TcpRspMsg(buf, len, socket.getInetAddress(), socket.getPort());
	}
	
	private OnLongConnTracsportListener listener;
	public void setOnLongConnTracsportListener(OnLongConnTracsportListener listener) {
		this.listener = listener;
	}
}
