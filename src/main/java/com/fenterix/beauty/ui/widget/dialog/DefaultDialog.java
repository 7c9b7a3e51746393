/*
 * Centred message dialog with one or two buttons, kept in a static registry keyed by id so other
 * code can look it up or close it. setCustomView must run before any text or listener setter,
 * because they all search the rootView it inflates. It also sizes the content to 70% of the
 * screen's shorter side by 20% of its longer side. show registers the dialog and show(int) adds a
 * timed auto-dismiss. dismiss unregisters the dialog and stops the timer, and calling it again
 * does nothing.
 */
package com.fenterix.beauty.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.comnutils.utils.VTimer;
import com.fenterix.beauty.R;
import com.fenterix.beauty.utils.DisplayUtils;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;


public class DefaultDialog extends Dialog {
    public static final String TAG = "DefaultDialog";

    protected Context mContext;
    private TextView titleTv = null;
    private View rootView = null;
    /**
     * This is the registry key. Dialogs with the same id share one slot, and each show overwrites
     * the earlier entry.
     */
    protected String id = "";
    /**
     * Only dismiss sets this to true and only show sets it back to false.
     */
    private boolean isDismissed = false;
    /**
     * ConcurrentHashMap lets dismissAll iterate the entries while each dismiss removes its own.
     */
    private static Map<String, DefaultDialog> dlgList = new ConcurrentHashMap<>();
    /**
     * Set by show and cleared by any dismiss, including another dialog's.
     */
    private static DefaultDialog lastDialog = null;
    private VTimer timer;

    /**
     * While this is false, onBackPressed does nothing, so back never closes the dialog.
     */
    public boolean isBackCancel = false;

    public DefaultDialog(@NonNull Context context, @StyleRes int themeResId, String id) {
        super(context, themeResId);
        this.mContext = context;
        setCanceledOnTouchOutside(false);
        this.id = id;
    }

    public DefaultDialog(Context context, String id) {
        super(context, R.style.widget_dialog_style);
        this.mContext = context;
        setCanceledOnTouchOutside(false);
        this.id = id;
    }

    public static DefaultDialog getDialog(String id){
        return dlgList.get(id);
    }

    public void setTitle(String title) {
        // rootView is null until setCustomView runs, so calling this earlier throws.
        this.titleTv = rootView.findViewById(R.id.des_title);
        titleTv.setVisibility(View.VISIBLE);
        titleTv.setText(title);
    }

    public void setContentText(String text) {
        TextView contentText = rootView.findViewById(R.id.info_text);
        contentText.setText(text);
    }

    public void setHintText(String text) {
        TextView contentText = rootView.findViewById(R.id.hint_text);
        contentText.setText(text);
    }

    public void setFirstBtnText(String firstBtnText) {
        TextView tv = rootView.findViewById(R.id.first_btn);
        // The null check turns these setters into no-ops on a layout without that button.
        if (tv != null) {
            tv.setText(firstBtnText);
        }
    }
    public void setSecondBtnText(String secondBtnText) {
        TextView tv = rootView.findViewById(R.id.second_btn);
        if (tv != null) {
            tv.setText(secondBtnText);
        }
    }

    public void setSecondBtnColor(int secondBtnColor) {
        TextView tv = rootView.findViewById(R.id.second_btn);
        if (tv != null) {
            // secondBtnColor is a colour resource id, not a colour value.
            tv.setTextColor(getContext().getResources().getColor(secondBtnColor));
        }
    }

    public void setFirstBtnClickListener(View.OnClickListener clickListener) {
        TextView tv = rootView.findViewById(R.id.first_btn);
        if (tv != null) {
            tv.setOnClickListener(clickListener);
        }
    }

    public void setSecondBtnTextClickListener(View.OnClickListener clickListener) {
        TextView tv = rootView.findViewById(R.id.second_btn);
        if (tv != null) {
            tv.setOnClickListener(clickListener);
        }
    }

    public void setCustomView(ENUM_DIALOG_VIEW item) {
        DisplayMetrics metrics = DisplayUtils.getDisplaySize(this.mContext);
        // Example: a 1080x2340 portrait screen gives 756x468, and the same screen in landscape
        // (2340x1080) swaps the sides and gives 756x468 again.
        int widthPixels = (int) (metrics.widthPixels * 0.7);
        int heightPixeis = (int) (metrics.heightPixels * 0.2);
        if (metrics.widthPixels > metrics.heightPixels) {
            widthPixels = (int) (metrics.heightPixels * 0.7);
            heightPixeis = (int) (metrics.widthPixels * 0.2);
        }
        this.rootView = View.inflate(this.mContext, item.viewRes, null);
        setContentView(rootView, new ViewGroup.LayoutParams(widthPixels, heightPixeis));
        // Dismiss is the default first-button action; setFirstBtnClickListener replaces it.
        this.rootView.findViewById(R.id.first_btn).setOnClickListener(v -> dismiss());
    }

    @Override
    public void show() {
        // Resetting the flag lets a dismissed dialog be shown and dismissed again.
        isDismissed = false;
        lastDialog = this;
        dlgList.put(id, this);
        super.show();
    }

    public void show(int showTime) {
        show();
        // Any timer left from an earlier show(int) is cancelled before the new one starts.
        destroyTimer();
        try {
            timer = new VTimer("dialog_show_timer");
            // showTime is multiplied by 1000 for the delay, so 3 gives 3000.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A dialog already closed by hand is skipped here, and dismiss checks the flag
                    // again anyway.
                    if (!DefaultDialog.this.isDismissed) {
                        DefaultDialog.this.dismiss();
                    }
                }
            }, showTime * 1000);
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
    }

    @Override
    public synchronized void dismiss() {
        // This runs at most once per show, because only show() resets isDismissed.
        if (isDismissed) {
            return;
        }
        VLog.d("DefaultDialog", "dimisss dialogId:" + id);
        isDismissed = true;
        lastDialog = null;

        destroyTimer();
        // The entry is removed only if it still points to this dialog, so a newer dialog shown
        // with the same id stays registered.
        if(dlgList.get(id) != null && dlgList.get(id) == this ) {
            dlgList.remove(id);
        }
        // The registry and timer are already cleared at this point, so an exception from the base
        // dismiss is swallowed without leaving stale state.
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Dismisses every registered dialog. Afterwards getDialog returns null for every id.
     */
    public static synchronized void dismissAll() {
        VLog.d("DefaultDialog", "dismissAll Dialog.");
        for(Map.Entry<String, DefaultDialog> entry : dlgList.entrySet()){
            DefaultDialog dlg = entry.getValue();
            dlg.dismiss();
        }
        dlgList.clear();
    }

    private void destroyTimer(){
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these keys, so call, end-call and D-pad keys never reach the
        // base handling while the dialog has focus.
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the default cancel on back does not happen.
        if (isBackCancel) {
            dismiss();
        }
    }

    /**
     * Layouts for setCustomView; each must contain first_btn, because setCustomView wires that
     * button without a null check.
     */
    public enum ENUM_DIALOG_VIEW {
        ONE_BUTTON_VIEW(R.layout.dialog_view_1bt),
        TWO_BUTTON_VIEW(R.layout.dialog_view_2bt);

        private int viewRes;

        private ENUM_DIALOG_VIEW(int viewId) {
            this.viewRes = viewId;
        }
    }
}
