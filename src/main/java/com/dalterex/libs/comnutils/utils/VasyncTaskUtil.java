/*
 * Starts AsyncTasks on AsyncTask.THREAD_POOL_EXECUTOR from Honeycomb on, so they run in parallel
 * instead of through plain execute, which is used only before Honeycomb.
 */
package com.dalterex.libs.comnutils.utils;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

public class VasyncTaskUtil {

    public static Executor executor;
    static {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
            // Changes the rejection policy of the process-wide AsyncTask pool. Any task submitted
            // while it is full then drops the oldest queued task instead of throwing.
            if (executor instanceof ThreadPoolExecutor){
                ((ThreadPoolExecutor) executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
            }
        }
    }

    public static void asyncTaskExec(AsyncTask task){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
            task.execute();
        }else{
            task.executeOnExecutor(executor);
        }
    }

    public static void asyncTaskExecParam(AsyncTask task, Object... param){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
            task.execute(param);
        }else{
            task.executeOnExecutor(executor,param);
        }
    }
}
