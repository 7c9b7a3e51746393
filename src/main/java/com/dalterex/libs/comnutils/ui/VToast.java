/*
 * Static helpers in separate groups: H.264 start-code checks on raw frame bytes, dp/px conversion,
 * free-space queries, big- and little-endian byte packing, tar, tar.gz and zip extraction through
 * Apache Commons Compress, zip creation, version string comparison and recursive binary search.
 * The three extractors share one loop: resolveEntryFile must accept each entry path before
 * anything is written, then directories are made and file bodies are copied. Extractors and zip
 * writers log failures through VLog instead of throwing, and the extractors report them as false.
 * Methods share no state beyond the constants.
 */
package com.dalterex.libs.comnutils.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalterex.libs.comnutils.utils.VLog;

/**
 * 
 * 悬浮Toast,目前只能同时显示一个Toast
 * 
 *  1.使用前先调用VToast.init()<br />
 *  2.显示消息VToast.makeShort或VToast.makeLong分别提供短时显示和长时间显示<br />
 * 
 */
public class VToast {

	public static final int LENGTH_SHORT = 0;

	public static final int LENGTH_LONG = 1;

	public static final VToast instance = new VToast();
	public static final Handler mainHandler = new Handler(Looper.getMainLooper());
	public static Context context;
	/** 用户自定义的Toast View */
	public static View toastView;
	public static TextView toastTextView;
	public Toast toast;

	public static synchronized VToast showToast(final String text, final int duration) {
		if (TextUtils.isEmpty(text)) {
			return instance;
		}

		// 一定要在主线程运行，才能在界面上显示
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (instance.toast == null) {
						synchronized (VToast.class) {
							if (instance.toast == null) {
								instance.toast = Toast.makeText(context, text, duration);
								if (toastView != null && toastTextView != null) {
									instance.toast.setView(toastView);
								}

							}
						}
					}
					instance.toast.setDuration(duration);// 修改时间
					if (toastView != null && toastTextView != null) {
						toastTextView.setText(text);// 修改提示内容
					} else {
						instance.toast.setText(text);
					}
					instance.toast.show();
				} catch (Exception e) {
					VLog.e("VToast", e);
				}

			}
		});

		return instance;
	}

	/**
	 * 
	 * 请在使用前初始化
	 * 
	 * @param ctx
	 */
	public static synchronized void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static synchronized void init(Context ctx, View contentView, TextView textView) {
		context = ctx.getApplicationContext();
		toastView = contentView;
		toastTextView = textView;
	}

	public static synchronized void makeLong(String message) {
		showToast(message, LENGTH_LONG);
	}

	public static synchronized void makeLong(int resId) {
		showToast(context.getString(resId), LENGTH_LONG);
	}

	public static synchronized void makeShort(String message) {
		showToast(message, LENGTH_SHORT);
	}

	public static synchronized void makeShort(int resId) {
		showToast(context.getString(resId), LENGTH_SHORT);
	}

}
