package com.dalterex.libs.comnutils.utils.async;

import android.os.Handler;
import android.os.Looper;

import com.dalterex.libs.comnutils.utils.VRunnable;
import com.dalterex.libs.comnutils.utils.VThreadPool;

/**
 * docs :
 * mode :  {start | doPre -> doBackground-> doPost}
 * here , doBackground is working in background
 * ** you can create an empty task, then run start();and wait...
 * @notice :all tasks running on one threadpool
 * 一个task对象只执行一次, 要想再次执行,请准备好数据,
 *
 *
 */
public abstract class VTask<Params, Result> {
   /** 未初始化*/
   private static final int STATE_UNINIT     = 0x04;
    /**
     * Life cycle: UNINIT, then INIT on start(), RUNNING and BG_DONE on the pool thread, then
     * POST_DONE on the main thread, and back to UNINIT after doPost, or when doBackground or doPost
     * throws.
     */
    private static final int STATE_INIT       = 0x00;
    /** 正在执行, 已经开始还不到doPost, 不可重复多次执行*/
    private static final int STATE_RUNNING    = 0x01;
    /** doBackground做完已经准备往主线程发送了*/
    private static final int STATE_BG_DONE    = 0x02;
    /** doPost已经执行完毕*/
    private static final int STATE_POST_DONE  = 0x03;

    /** 判断当前Task的状态,决定执行哪个部分*/
    public int state = STATE_UNINIT;
    public Params params = null;
    public Result result = null;

    /**
     * Built when the class loads; doPost always reaches the main thread through this handler.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

    public VRunnable taskRunnable = new VRunnable("VTask-runnable") {
        @Override
        public void vrun() {
            // The same runnable runs twice: on the pool thread in STATE_INIT, then on the main
            // thread in STATE_BG_DONE after posting itself.
            switch (state) {
                case STATE_INIT:
                    //开始运行
                    state = STATE_RUNNING;
                    //在线程池中的执行+
                    result = doBackground(params);
                    //在线程池中执行完了
                    state = STATE_BG_DONE;
                    //在主线程中执行 --> doPost
                    mainHandler.post(this);
                    break;
                case STATE_BG_DONE:
                    //同步
                    state = STATE_POST_DONE;//doPost 之前, 不可加
                    //执行完后置,意味着可以准备下一次的running(不然如果doPost中再次启动, 就抛异常)
                    doPost(result);
                    //自己重置为无状态
                    state = STATE_UNINIT;
                    break;
            }
        }

        @Override
        public void onException(Exception ex) {
            // The failed run is over, so the task may start again.
            state = STATE_UNINIT;
        }
    };

    public VTask() {
        this(false,null);
    }

    /**
     * With isStart true, start() runs inside this constructor, so doPre() and pool submission
     * happen before any subclass constructor body or field initializer has run.
     */
    public VTask(boolean isStart, Params params) {
        this.params = params;
        if (isStart) {
            start(this.params);
        }
    }

    public VTask(Params params) {
        this(false, params);
    }

    /**
     * 必须的启动方式
     */
    public void start(Params params) {
        // Only a task in STATE_UNINIT may start. Any other state means the previous run has not
        // finished doPost.
        if (state != STATE_UNINIT) {
            throw new RuntimeException("last task is running, can not restart");
        }

        // Claimed before doPre(), which runs on the caller's thread, so a repeat start() made from
        // there is refused.
        state = STATE_INIT;

        // A null argument keeps the params from the constructor or the previous run.
        if (params != null) {
            this.params = params;
        }

        //调用前置
        doPre();

        //丢入线程池
        VThreadPool.start(taskRunnable);
    }

    public void start(){
        start(null);
    }

    /**
     * 设定前置信息
     */
    public void doPre() {
    }

    /**
     * 后台工作, 重写这个
     * @param param
     * @return
     */
    public abstract Result doBackground(Params param);

    /**
     * 后置内容
     */
    public abstract void doPost(Result result);

    public Params getParams() {
        return params;
    }

    public Result getResult() {
        return result;
    }
}
