/*
 * Wraps an HttpURLConnection with a unique sequence number, a creation time and byte counters, and
 * keeps a process-wide set of watched handlers guarded by locking on that set. Handlers join the
 * set with watch() and leave it with remove(). getConns() returns a copy, so callers can iterate
 * without holding the lock.
 */
package com.dalterex.libs.transport.utils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * 用途：HttpURLConnection 扩展类，可以唯一标记 每个 HttpURLConnection
 * </p>
 * 
 */
public class HttpConnHandler {

	public final HttpURLConnection conn;
	/**
	 * 用于 Watch 标记的 urlkey
	 */
	public final String url;
	public final int sequenceFlag;
	public final long time;
	/**
	 * 下载过的字节数
	 */
	public long load;
	/**
	 * 需要下载的大小
	 */
	public long length;

	/** Used to logo HttpURLConnection */
	private final static AtomicInteger sequenceCounter = new AtomicInteger(1);
	/**
	 * 当前下载的任务列表
	 */
	private final static HashSet<HttpConnHandler> connBeans = new HashSet<HttpConnHandler>();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Identity is the sequence number alone, so set membership never depends on url or on the
		// mutable counters; e.g. sequence 7 hashes to 38.
		result = prime * result + sequenceFlag;
		return result;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (object == null)
			return false;
		if (getClass() != object.getClass())
			return false;
		HttpConnHandler other = (HttpConnHandler) object;
		if (sequenceFlag != other.sequenceFlag)
			return false;
		return true;
	}

	public HttpConnHandler(String urlKey, HttpURLConnection connection) {
		super();
		this.url = urlKey;
		this.conn = connection;
		// getAndIncrement hands each handler the next number even when handlers are built
		// concurrently, starting from 1.
		this.sequenceFlag = sequenceCounter.getAndIncrement();
		this.time = System.currentTimeMillis();
	}

	/**
	 * 监测下载进度
	 */
	public HttpConnHandler watch() {
		synchronized(connBeans){
			connBeans.add(this);
			return this;
		}
	}

	/**
	 * 取消下载进度监测
	 */
	public HttpConnHandler remove() {
		synchronized(connBeans){
			connBeans.remove(this);
			return this;
		}
	}

	/**
	 * 获取所有的下载中的进度 HashSet<HttpURLConnection> Bean
	 */
	public static ArrayList<HttpConnHandler> getConns() {
		synchronized(connBeans){
		return new ArrayList<HttpConnHandler>(connBeans);
		}
	}

	/**
	 * 清空 HttpURLConnection 监控的 Bean
	 */
	public static void clean(){
		synchronized(connBeans){
			connBeans.clear();
		}
	}


}
