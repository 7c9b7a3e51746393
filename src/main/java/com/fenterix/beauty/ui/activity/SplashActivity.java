/*
 * Shows a splash screen while logging and toasts are set up on a background task, holding it for
 * at least 1.5 seconds in total, then opens HomeActivity and finishes. If the launch only brought
 * an existing task to the front, it finishes at once without showing anything.
 */
package com.fenterix.beauty.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalterex.libs.comnutils.ui.VToast;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.comnutils.utils.VThreadUtil;
import com.dalterex.libs.comnutils.utils.async.VTask;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.R;
import com.fenterix.beauty.ui.activity.base.BaseActivity;

public class SplashActivity extends BaseActivity {

    private TextView txtVersion;

    /**
     * Minimum time in milliseconds from layout display to leaving the splash.
     */
    private static final long WAIT_TIME = 1500;

    /**
     * Set just after the layout is shown; the background task measures the remaining wait from it.
     */
    private long startTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // an existing task was brought to front, so skip the splash
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        setStatusBarColor(Color.TRANSPARENT, false);
        txtVersion = findViewById(R.id.txt_version);
        txtVersion.setText(getString(R.string.app_copyright));
        View splashLogo = findViewById(R.id.splash_logo);

        // The logo is shown only when the app info enables it.
        splashLogo.setVisibility(MyApplication.getApplication().appInfo.isShowSplashLogo ? View.VISIBLE : View.GONE);


        startTime = System.currentTimeMillis();
        //资源初始化
        initRes();
    }


    /**
     * 资源初始化
     */
    private void initRes() {

        Log.v(TAG, "init res start");
        new VTask<Void, Void>() {

            @Override
            public Void doBackground(Void arg) {
                VLog.setLogLevel(Log.VERBOSE);
                VToast.init(MyApplication.getContext());

                // keep the splash visible for at least WAIT_TIME
                long sleepTime = WAIT_TIME - (System.currentTimeMillis() - startTime);
                // If setup took 400 ms, the task sleeps 1100 ms; past 1500 ms sleepTime is zero or
                // less and no sleep happens.
                if (sleepTime > 0) {
                    VThreadUtil.sleep(sleepTime);
                }
                VLog.v(TAG, "init res done");
                return null;
            }

            @Override
            public void doPost(Void v) {
                // Runs after the background work; finishing here keeps the splash out of the back
                // stack.
                startActivity(new Intent(SplashActivity.this, HomeActivity.class));
                finish();
            }
        }.start();
    }

    private void initUmeng() {
    }
}
