/*
 * Runs VRunnable tasks one at a time on a lazily created shared single-thread executor whose queue
 * holds 20 tasks. Before each task the thread sleeps waitTime ms, so consecutive tasks start at
 * least that far apart. A task submitted while one runs and 20 wait is rejected; start only logs
 * that rejection, so the task is dropped.
 */
package com.dalterex.libs.comnutils.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VSingleThreadPool {
	public static VSingleThreadPool instance = null;
	public ThreadPoolExecutor executor = null;
	// 间隔时间
	public static int waitTime = 300;
	

	
	public ArrayBlockingQueue taskBlockingQueue;

	public static VSingleThreadPool getInstance() {
		if (instance == null) {
			synchronized (VSingleThreadPool.class) {
				if (instance == null) {
					instance = new VSingleThreadPool();
				}
			}
		}
		return instance;
	}

	public static synchronized void start(VRunnable task) {
		try {
			VSingleThreadPool.getInstance().executor.submit(task);
		} catch (RejectedExecutionException ex) {
			VLog.e("VSingleThreadPool", ex.getMessage());
		}
	}

	public VSingleThreadPool() {
		initExecutor();
	}

	public final void initExecutor() {
		taskBlockingQueue = new ArrayBlockingQueue(20);
		executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
				taskBlockingQueue) {
			@Override
			public void beforeExecute(Thread t, Runnable r) {
				// The sleep also runs before the first task, so even a lone task waits 300 ms by
				// default.
				VThreadUtil.sleep(waitTime);
				super.beforeExecute(t, r);
			}
		};
	}

	

	/**
	 * Shutdown lets the old executor finish its queued tasks; the new instance keeps the static
	 * waitTime.
	 */
	public void reset() {
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
		}
		instance = null;
		VSingleThreadPool.getInstance();
	}

	/**
	 * 处理task的间隔时间
	 */
	public void setWaitTime(int waitTimeTmp) {
		// Only raises the static interval that every instance reads: calling with 100 after 300
		// leaves 300.
		if (waitTimeTmp > waitTime) {
			waitTime = waitTimeTmp;
		}
	}

}
