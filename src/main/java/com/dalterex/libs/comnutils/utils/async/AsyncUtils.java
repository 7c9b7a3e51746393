/*
 * Runs AsyncTask instances on one shared executor: on API 11 and up, tasks go to
 * AsyncTask.THREAD_POOL_EXECUTOR, and on older releases they fall back to plain execute(). Both
 * exec methods branch on the same SDK check that the static block uses.
 */
package com.dalterex.libs.comnutils.utils.async;

import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

public class AsyncUtils{
    /**
     * Stays null below API 11; only the API 11+ branches read it.
     */
    public static Executor executor = null;
    private static HashMap<String, AsyncTask<Object,Void,Object>> tasks = new HashMap<>();
    static{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executor = AsyncTask.THREAD_POOL_EXECUTOR;
            // DiscardOldestPolicy drops the oldest queued task instead of throwing when the pool
            // is full, and this applies to every AsyncTask sharing this executor.
            if(executor instanceof ThreadPoolExecutor){
                ((ThreadPoolExecutor)executor).setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
            }
        }
    }

    /**
     * 异步任务
     * @param task
     */
    public static void asyncTaskExec(AsyncTask task) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(executor);
        }
    }

    public static void asyncTaskExecParam(AsyncTask task, Object... params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(params);
        } else {
            task.executeOnExecutor(executor, params);
        }
    }
}
