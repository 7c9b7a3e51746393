/*
 * Holds one queued log entry. It records the caller's thread name and the time of queuing, so the
 * writer thread can report both later rather than its own.
 */
package com.dalterex.libs.comnutils.utils;

public class VLogInfo {
	// 日志进入池中的时间
    public long timestamp = System.currentTimeMillis();
    public String threadName;
    public int level;
    public String tag;
    public String message;
    public Throwable throwable;
    
    public VLogInfo(int level, String tag, String msg, Throwable tr) {
        super();
        this.timestamp = System.currentTimeMillis();
        this.threadName = Thread.currentThread().getName();
        this.level = level;
        this.tag = tag;
        this.message = msg;
        this.throwable = tr;

    }
}
