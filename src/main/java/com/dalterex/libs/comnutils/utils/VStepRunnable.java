/*
 * Calls onStep repeatedly on a single worker thread, taken from executorService when one is set
 * and open, or created otherwise. After each step the worker sleeps timeOut ms. resume()
 * interrupts that sleep to run the next step at once, while a sleep that runs its full length ends
 * the loop and sets stopped, so the next resume starts a fresh worker. workerThread decides which
 * thread may keep stepping: any other thread that reaches run returns or leaves the loop.
 */
package com.dalterex.libs.comnutils.utils;

import android.util.Log;

import java.util.concurrent.ExecutorService;

public abstract class VStepRunnable implements Runnable {

    public Thread workerThread = null; // 跑在这个线程
    /**
     * True until resume starts a worker, and again after the loop ends or destroy runs; resume
     * starts a worker only while it is true.
     */
    public boolean stopped = true;

    // 线程处于挂起或者sleep状态中
    public boolean sleeping = true;
    /**
     * Pause between steps in ms; setTimeOut maps a non-positive value to this 10000 default.
     */
    public long timeOut = 10000;
    public long lastStepTime;// 本次处理开始的时间
    public long forceInterruptPeriod = 5000; // 一次处理所能超过的最长时间
    /**
     * Set while a submitted run waits in the executor, so that run adopts its pool thread as
     * workerThread.
     */
    public boolean pendingStart = false;
    public String tag; // 当前的Tag

    public ExecutorService executorService;

    public VStepRunnable(String tag) {
        this.tag = "VStepRunnable_" + tag;
    }

    /**
     * 外部调用的终止线程（正常执行的wait、Sleep、Join线程，因为InterruptedException的缘故，所以会终止）
     * 出现Exception的run，不需要特别处理
     */
    public void destroy() {
        stopped = true;
        if (null != workerThread) {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    public Thread getExcutorThread() {
        if (stopped) {
            return null;
        }
        return workerThread;
    }

    public abstract void onStep();

    public void resetStepTime() {
        lastStepTime = System.currentTimeMillis();
    }

    public void resume() {
        if (stopped) {
            // The second check under the tag monitor keeps two concurrent callers from both
            // starting a worker.
            synchronized (tag) {
                if (stopped) {
                    stopped = false;
                    sleeping = false;

                    boolean useExcutor = false;
                    if (null != executorService) {
                        if (!executorService.isShutdown()) {
                            try {
                                pendingStart = true;
                                executorService.submit(this);
                                useExcutor = true;
                            } catch (Exception e) {
                                useExcutor = false;
                                pendingStart = false;
                            }
                        }
                    }
                    // If submit throws or no open executor is set, a new thread named after tag is
                    // used instead.
                    if (!useExcutor) {
                        try {
                            pendingStart = false;
                            workerThread = new Thread(this, tag);
                            workerThread.start();
                        } catch (Throwable tr) {
                        }
                    }
                }
            }
        } else if (null != workerThread
                && (sleeping || (System.currentTimeMillis() - lastStepTime > forceInterruptPeriod))) {
            // A running worker is interrupted if it is sleeping, or if its current step has run
            // longer than forceInterruptPeriod. With the default 5000, a step begun 6000 ms ago is
            // interrupted. If onStep ignores the interrupt, the pending interrupt makes the next
            // sleep end at once.
            workerThread.interrupt();
        }
    }

    @Override

    public final void run() {
        // A pool thread adopts itself as the worker; a run reached any other way must already be
        // workerThread, or it returns at once.
        if (pendingStart) {
            pendingStart = false;
            workerThread = Thread.currentThread();
        }

        if (!Thread.currentThread().equals(workerThread)) {
            return;
        }

        VLog.println(Log.VERBOSE, tag, "runnable is start...");
        while (true) {
            try {
                // A worker replaced by destroy() and resume() ends here as well.
                if (stopped || !Thread.currentThread().equals(workerThread)) { // 因为此前workThread=null所以会走到该分支。
                    break;
                }

                resetStepTime();
                onStep();

                // 被打断时立即执行下一步，睡满timeOut则结束
                boolean nextEnabled = true;
                if (!stopped && Thread.currentThread().equals(workerThread)) {
                    try {
                        sleeping = true;
                        Thread.sleep(timeOut);
                        nextEnabled = false;
                    } catch (Exception ex) {
                        nextEnabled = true;
                    } finally {
                        sleeping = false;
                    }
                }

                if (nextEnabled) {
                    continue;
                }
                break;
            } catch (Exception ex) {
                // An exception from onStep ends the loop and goes to logcat only, not to the log
                // file queue.
                VLog.println(Log.ERROR, tag, "runnable is Exception "
                        + ex.getMessage() + "\n" + VLog.getStackTraceString(ex));
                break;

            }
        }
        VLog.println(Log.VERBOSE, tag, "runnable is end...");
        // A replaced worker leaves stopped to the worker that replaced it.
        if (Thread.currentThread().equals(workerThread)) {
            stopped = true;
        }
    }

    public void setExecutor(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * A non-positive value falls back to 10000 ms.
     */
    public void setTimeOut(long millis) {
        this.timeOut = millis > 0 ? millis : 10000;
    }

    public void setforceInterruptPeriod(long forceInterruptPeriod) {
        this.forceInterruptPeriod = forceInterruptPeriod > 0 ? forceInterruptPeriod
                : 5000;
    }
}
