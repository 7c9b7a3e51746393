/*
 * Buffers log entries in memory and writes them from one background thread into a ring of up to
 * ten text files under FolderPath, while also echoing most levels to logcat. The level methods
 * filter by logLevel and call add, which queues a VLogInfo under logLock and signals logCondition.
 * The writer thread, started from updateStoragePath, picks the current file with getLogFile,
 * empties the queue through drainLogs, then waits for the next signal. The queue, the lock and
 * logFileIndex are therefore shared between every caller and that one writer. getLogZip and the
 * delete methods work on the same folder.
 */
package com.dalterex.libs.comnutils.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VLog implements Runnable {

    public static final String H_LOG_TAG = "MYLog";
    /**
     * Minimum level that isLoggable lets through; setting NO_LOG stops all queuing, though the e
     * methods still print to logcat.
     */
    public static int logLevel = Log.DEBUG;
    public static final int NO_LOG = -1;

    /**
     * Largest archive getLogZip will return; a bigger zip is still written to disk, but the method
     * returns null.
     */
    public static final int ZIP_FILE_MAX_SIZE = 512 * 1024;
    /**
     * Once the current file grows past this many bytes, getLogFile moves to the next file. A file
     * found at startup is reused only if it is at most two thirds of this, 349525 bytes.
     */
    public static final int FILE_MAX_SIZE = 512 * 1024;
    /**
     * Set once by updateStoragePath; every log, system-log and zip path is built from it.
     */
    public static String FolderPath;
    public static String LogName = "/log_";

    public static String SYS_LOG_PATH = FolderPath + "/acme_sys.txt";

    public static final String LINE_SPLIT = System.getProperty(
            "line.seperator", "\n");
    /**
     * The single writer thread; startLogThread creates a new one only when none exists or the old
     * one has terminated.
     */
    public static Thread mThread;
    /**
     * Index 1 to 10 of the file being written, or -1 to make getLogFile choose one by scanning the
     * folder.
     */
    public static volatile int logFileIndex = -1;

    /**
     * Entries waiting for the writer thread; read and changed only while logLock is held.
     */
    public static final LinkedList<VLogInfo> pendingLogs = new LinkedList<VLogInfo>();
    public static final Lock logLock = new ReentrantLock();
    /**
     * add signals this for each new entry; the writer waits on it after each drain.
     */
    public static final Condition logCondition = logLock.newCondition();

    /**
     * Synchronized so two callers cannot both see no thread and start two writers.
     */
    public static synchronized void startLogThread() {
        VLog.v(H_LOG_TAG, "start log thread...");
        if (mThread == null || mThread.getState() == Thread.State.TERMINATED) {
            mThread = new Thread(new Runnable() {

                SimpleDateFormat dateFormat = new SimpleDateFormat("yy/MM/dd/ HH:mm:ss");
                FileWriter writer = null;
                String currentLogFile = null;

                @Override
                public void run() {
                    // Each pass holds logLock for the whole drain, so add blocks until the writer
                    // reaches await; await releases the lock, which lets add queue an entry and
                    // signal.
                    while (true) {
                        logLock.lock();
                        try {
                            String logFile = getLogFile();
                            // The writer is reopened on the first pass, after rotation changes the
                            // file name, after an error dropped it, or after the file was deleted.
                            if (currentLogFile == null
                                    || !currentLogFile.equalsIgnoreCase(logFile)
                                    || writer == null || !new File(logFile).exists()) {
                                // The old writer is flushed and closed before the new file is
                                // opened, so no buffered text is lost on rotation.
                                if (writer != null) {
                                    closeWriter(writer);
                                    writer = null;
                                }
                                currentLogFile = logFile;
                                File file = new File(logFile);
                                // The folder may not exist yet, or may have been deleted.
                                file.getParentFile().mkdirs();
                                writer = new FileWriter(file, true); // 是否-续写
                            }
                            // A negative result means a flush or append failed; dropping the
                            // writer makes the next pass reopen the file.
                            if (drainLogs(writer, dateFormat) < 0) {
                                closeWriter(writer);
                                writer = null;
                            }
                        } catch (Exception e) {
                            // A failure while opening the file also drops the writer; the queued
                            // entries stay queued until the next signal.
                            closeWriter(writer);
                            writer = null;
                        }

                        try {
                            // An interruption is ignored; the loop just drains again.
                            logCondition.await();
                        } catch (InterruptedException e) {
                        }
                        logLock.unlock();
                    }
                }

            }, "log_thread");
            mThread.start();
        }
    }

    /**
     * Returns 0 whenever it completes; the level methods return -1 only when they skip add.
     */
    public static int add(int level, String tag, String msg, Throwable tr) {
        logLock.lock();
        VLogInfo loginfo = new VLogInfo(level, tag, msg, tr);
        pendingLogs.add(loginfo);
        logCondition.signal();
        logLock.unlock();
        return 0;
    }

    /**
     * Flushes before closing so buffered text reaches the file; a failure is reported to logcat
     * and nothing else.
     */
    public static void closeWriter(FileWriter writer) {
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Log.e(H_LOG_TAG, "Close file handler falied.", e);
            }
        }
    }

    /**
     * Must be called with logLock held. It removes entries oldest first, formats each as one file
     * line and echoes it to logcat. It returns 0 once the queue is empty and flushed, or -1 when a
     * flush or append fails. The entry whose append failed is lost, and later entries stay queued.
     */
    public static int drainLogs(FileWriter writer, SimpleDateFormat dateFormat) {
        while (true) {
            if (pendingLogs.isEmpty()) {
                try {
                    writer.flush();
                    return 0;
                } catch (IOException e) {
                    break;
                }
            } else {
                VLogInfo loginfo = pendingLogs.removeFirst();
                if (loginfo == null) {
                    continue;
                }
                if (loginfo.message == null) {
                    loginfo.message = "msg-null";
                }
                // The stack trace goes after the message, separated by LINE_SPLIT, so the file
                // line and the logcat text both carry it.
                if (loginfo.throwable != null) {
                    loginfo.message = loginfo.message + LINE_SPLIT
                            + getStackTraceString(loginfo.throwable);
                }
                // The entry's own tag is rewritten in brackets; an empty or null tag becomes a
                // marker.
                if (loginfo.tag == null || loginfo.tag.length() == 0) {
                    loginfo.tag = "[tag-null]";
                } else {
                    loginfo.tag = "[" + loginfo.tag + "]";
                }
                String level = "[UNKNOW]";
                // Example: thread main and tag Net give the logcat tag [MYTAG][main][Net].
                String logTag = "[MYTAG]" + "[" + loginfo.threadName + "]"
                        + loginfo.tag;
                switch (loginfo.level) {
                    case Log.VERBOSE:
                        level = "[VERBOSE]";
                        break;
                    case Log.DEBUG:
                        level = "[DEBUG]";
                        break;
                    case Log.INFO:
                        level = "[INFO]";
                        break;
                    case Log.WARN:
                        level = "[WARN]";
                        break;
                    case Log.ERROR:
                        level = "[ERROR]";
                        break;
                    case Log.ASSERT:
                        level = "[ASSERT]";
                        break;
                    default:
                        break;
                }
                StringBuilder builder = new StringBuilder();
                // Example: a DEBUG entry from thread main with tag Net and message hi becomes
                // [time][main] [Net][DEBUG][main] hi, followed by LINE_SPLIT.
                builder.append("[").append(dateFormat.format(loginfo.timestamp))
                        .append("]").append("[").append(loginfo.threadName)
                        .append("] ").append(loginfo.tag).append(level)
                        .append("[").append(loginfo.threadName).append("] ")
                        .append(loginfo.message);
                builder.append(LINE_SPLIT);
                // Only VERBOSE through WARN are echoed here; e() already printed ERROR to logcat
                // at call time, and ASSERT entries go only to the file.
                switch (loginfo.level) {
                    case Log.VERBOSE:
                        long textLen = loginfo.message.length();
                        if (textLen > 3 * 1024) {
                            // Logcat cuts long lines, so print in 3K chunks
                            int vIndex = 0;
                            // Example: a 7000-character message prints 0–3072 and 3072–6144 in the
                            // loop, then the last 856 characters. A 6144-character message prints
                            // two full chunks and no empty one.
                            for (; 3 * 1024 * (vIndex + 1) < textLen; vIndex++) {
                                int endIndex = 3 * 1024 * (vIndex + 1);
                                Log.v(logTag, loginfo.message.substring(3
                                        * 1024
                                        * vIndex, Math.min(
                                        loginfo.message.length(),
                                        endIndex)));
                            }
                            Log.v(logTag, loginfo.message.substring(3 * 1024 * vIndex));
                        } else {
                            Log.v(logTag, loginfo.message);
                        }

                        break;
                    case Log.DEBUG:
                        Log.d(logTag, loginfo.message);
                        break;
                    case Log.INFO:
                        Log.i(logTag, loginfo.message);
                        break;
                    case Log.WARN:
                        Log.w(logTag, loginfo.message);
                        break;
                    default:
                        break;
                }
                try {
                    writer.append(builder);
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        // Reached only through a break after an IOException.
        return -1;
    }

    /**
     * True when level is at or above logLevel, and never when logLevel is NO_LOG. Log levels rise
     * from VERBOSE (2) to ASSERT (7).
     */
    public static boolean isLoggable(int level) {
        return logLevel != NO_LOG && level >= logLevel;
    }

    /**
     * Deletes log_1 to log_10 only. logFileIndex is kept, and the writer recreates its file when
     * it next finds the file gone.
     */
    public static void delAllLogFiles() {
        for (int i = 1; i <= 10; i++) {
            File file = new File(getLogFilePath(i));
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Deletes every file in FolderPath except .zip archives, which includes the rotating log
     * files; a missing folder lists as null and nothing happens.
     */
    public static void delCrashFiles() {
        File folder = new File(FolderPath);
        File files[] = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.getName().endsWith(".zip")) {
                    file.delete();
                }
            }
        }
    }

    public static void deleteLogs() {
        FileUtils.DeleteFolder(FolderPath, null);
    }

    /**
     * Each level method returns -1 when the level is filtered out, otherwise the 0 from add.
     */
    public static int d(String tag, String msg) {
        int ret = -1;
        if (isLoggable(Log.DEBUG)) {
            ret = add(Log.DEBUG, tag, msg, null);
        }
        return ret;
    }

    public static int d(String tag, int msg) {
        int ret = -1;
        if (isLoggable(Log.DEBUG)) {
            ret = add(Log.DEBUG, tag, String.valueOf(msg), null);
        }
        return ret;
    }

    public static int d(String tag, boolean msg) {
        int ret = -1;
        if (isLoggable(Log.DEBUG)) {
            ret = add(Log.DEBUG, tag, String.valueOf(msg), null);
        }
        return ret;
    }

    public static int d(String tag, String msg, Throwable tr) {
        int ret = -1;
        if (isLoggable(Log.DEBUG)) {
            ret = add(Log.DEBUG, tag, msg, tr);
        }
        return ret;
    }

    // 默认error级别是总是打印，并且会同时输出到Logcat
    public static int e(String tag, String msg) {
        int ret = -1;
        Log.e(getThreadTag(tag), msg);
        if (isLoggable(Log.ERROR)) {
            ret = add(Log.ERROR, tag, msg, null);
        }
        return ret;
    }

    /**
     * tr must not be null, because its message is read for logcat before any filtering.
     */
    public static int e(String tag, Throwable tr) {
        int ret = -1;
        Log.e(getThreadTag(tag), tr.getMessage(), tr);
        if (isLoggable(Log.ERROR)) {
            ret = add(Log.ERROR, tag, null, tr);
        }
        return ret;
    }

    public static int e(String tag, String msg, Throwable tr) {
        int ret = -1;
        Log.e(getThreadTag(tag), msg, tr);
        if (isLoggable(Log.ERROR)) {
            ret = add(Log.ERROR, tag, msg, tr);
        }
        return ret;
    }

    /**
     * Called by the writer thread before each drain. The scan of files 1 to 10 runs only while
     * logFileIndex is -1. Example: if files 1 and 2 are over two thirds of the limit and 3 is not,
     * 3 is used. If every existing file is over, the newest one is used, and with no files the
     * index is 1.
     */
    public static String getLogFile() {

        if (-1 == logFileIndex) {
            int index = 1;
            long time = -1;
            for (int j = 1; j <= 10; j++) {
                File file = new File(getLogFilePath(j));
                // 已存在且未超过上限2/3的文件继续使用，否则取最近修改的文件
                if (file.exists()) {
                    if (file.length() > FILE_MAX_SIZE * 2 / 3) {
                        if (file.lastModified() > time) {
                            time = file.lastModified();
                            index = j;
                        }
                    } else {
                        index = j;
                        break;
                    }
                }
            }
            logFileIndex = index;
        }
        String pathNow = getLogFilePath(logFileIndex);
        File fileNow = new File(pathNow);
        // A missing file has length 0, so this cannot fire for it. Once the current file passes
        // FILE_MAX_SIZE, the index moves on, with 10 wrapping to 1. The target file is deleted so
        // it starts empty, and the writer sees the new name and reopens.
        if (fileNow.length() > FILE_MAX_SIZE) {
            logFileIndex = (logFileIndex < 10 ? logFileIndex + 1 : 1); // 1-2-3-4-5-6-7-8-9-10
            String logFile = getLogFilePath(logFileIndex);
            File file = new File(logFile);
            if (file.exists()) {
                file.delete();
            }
            return logFile;
        }
        return pathNow;
    }

    /**
     * Example: FolderPath /data/x and index 3 give /data/x/log_3.txt.
     */
    public static String getLogFilePath(int index) {
        return FolderPath + LogName + index + ".txt";
    }

    /**
     * Deletes every existing .zip in the folder, then zips all other entries there plus the system
     * log. The archive is returned only if it exists and is smaller than ZIP_FILE_MAX_SIZE;
     * otherwise the result is null.
     */
    public synchronized static File getLogZip(String zipName,
                                              String comment) {
        ArrayList<File> fileList = new ArrayList<File>();
        File fileFolder = new File(FolderPath);
        File files[] = fileFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".zip")) {
                    file.delete();
                } else {
                    fileList.add(file);
                }
            }
        }

        File sysLogFile = new File(SYS_LOG_PATH);
        // The contains check keeps the system log from being zipped twice when it already sits in
        // FolderPath.
        if (sysLogFile.exists() && !fileList.contains(sysLogFile)) {
            fileList.add(sysLogFile);
        }
        String fileNameNew = FolderPath + "/" + zipName + ".zip";
        File fileNew = new File(fileNameNew);
        if (!fileNew.getParentFile().exists()) {
            fileNew.getParentFile().mkdirs(); // 能创建多层目录
        } else {
            fileNew.delete();
        }
        FileUtils.zipFiles(fileList, fileNew, comment);
        if (fileNew.exists() && fileNew.length() < ZIP_FILE_MAX_SIZE) {
            return fileNew;
        }
        return null;
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * Builds the logcat tag from the calling thread. Example: tag Net on thread main gives
     * [MYTAG][main]Net, without the brackets that drainLogs adds around the tag.
     */
    public static String getThreadTag(String tag) {
        return "[MYTAG]" + "[" + Thread.currentThread().getName() + "]" + tag;
    }

    public static int i(String tag, String msg) {
        int ret = -1;
        if (isLoggable(Log.INFO)) {
            ret = add(Log.INFO, tag, msg, null);
        }
        return ret;
    }

    public static int i(String tag, String msg, Throwable tr) {
        int ret = -1;
        if (isLoggable(Log.INFO)) {
            ret = add(Log.INFO, tag, msg, tr);
        }
        return ret;
    }

    /**
     * Writes straight to logcat and bypasses logLevel, the queue and the file. A null message is
     * replaced by a marker.
     */
    public static int println(int priority, String tag, String msg) {
        if (null == msg) {
            msg = "msg-null";
        }
        return Log.println(priority, tag, msg);
    }

    /**
     * Affects only later calls; entries already queued are still written.
     */
    public static void setLogLevel(int logLevel) {
        VLog.logLevel = logLevel;
    }

    /**
     * Has effect only once: any later call returns while FolderPath is non-empty. It resets
     * logFileIndex so getLogFile rescans the new folder, then starts the writer.
     */
    public synchronized static void updateStoragePath(String storagePath) {

        if (!StringUtils.isEmpty(FolderPath)) {
            return;
        }
        VLog.v(H_LOG_TAG, "updateStoragePath...");
        FolderPath = storagePath;
        SYS_LOG_PATH = FolderPath + "/xxx_sys.txt";
        logFileIndex = -1;
        startLogThread();
    }

    public static int v(String tag, String msg) {
        int ret = -1;
        if (isLoggable(Log.VERBOSE)) {
            ret = add(Log.VERBOSE, tag, msg, null);
        }
        return ret;
    }

    public static int v(String tag, String msg, Throwable tr) {
        int ret = -1;
        if (isLoggable(Log.VERBOSE)) {
            ret = add(Log.VERBOSE, tag, msg, tr);
        }
        return ret;
    }

    public static int w(String tag, String msg) {
        int ret = -1;
        if (isLoggable(Log.WARN)) {
            ret = add(Log.WARN, tag, msg, null);
        }
        return ret;
    }

    public static int w(String tag, Throwable tr) {
        int ret = -1;
        if (isLoggable(Log.WARN)) {
            ret = add(Log.WARN, tag, null, tr);
        }
        return ret;
    }

    public static int w(String tag, String msg, Throwable tr) {
        int ret = -1;
        if (isLoggable(Log.WARN)) {
            ret = add(Log.WARN, tag, msg, tr);
        }
        return ret;
    }

    public static int wtf(String tag, String msg) {
        int ret = -1;
        if (isLoggable(Log.ASSERT)) {
            ret = add(Log.ASSERT, tag, msg, null);
        }
        return ret;
    }

    /**
     * tr must not be null, since its message becomes the entry text.
     */
    public static int wtf(String tag, Throwable tr) {
        int ret = -1;
        if (isLoggable(Log.ASSERT)) {
            ret = add(Log.ASSERT, tag, tr.getMessage(), tr);
        }
        return ret;
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        int ret = -1;
        if (isLoggable(Log.ASSERT)) {
            ret = add(Log.ASSERT, tag, msg, tr);
        }
        return ret;
    }

    @Override
    public void run() {
    }

}
