/*
 * Base for dialogs that slide up from the bottom of the screen. A subclass passes a layout id or a
 * view to a constructor. onCreateView wraps it in a vertical LinearLayout under a weighted filler
 * view that takes the space above, so a tap on the filler counts as an outside touch, then calls
 * initView and initData in that order. onStart makes the window transparent, anchors it to the
 * bottom, sets it to the display width and applies the bottom animation style. isFullScreen is
 * read in onCreate to pick the theme, so it must be set before the dialog is created.
 */
package com.fenterix.beauty.ui.widget.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.fenterix.beauty.R;
import com.fenterix.beauty.ui.activity.base.BaseActivity;

/**
 * Description: 底部对话框实现类
 */

public abstract class BottomFragmentDialog extends AbsDialogFragment {

    private static final String TAG = "BottomFragmentDialog";
    protected boolean isFullScreen;
    private View otherView;
    private View rootView;
    private LinearLayout layoutView;
    private Window window;
    /**
     * Both flags default to true. The listeners read them on each event, so the setters take
     * effect even while the dialog is showing.
     */
    private boolean isOutsideTouchDismiss = true;
    private boolean isBackPressedDismiss = true;
    protected BaseActivity activity;


    /**
     * This constructor leaves activity and rootView null. Only the other constructors set them. A
     * dialog that the system recreates through it has nothing to show and dismisses itself.
     */
    public BottomFragmentDialog(){}
    public BottomFragmentDialog(BaseActivity activity, View rootView, boolean isFullScreen) {
        this.activity = activity;
        this.rootView = rootView;
        this.isFullScreen = isFullScreen;
    }

    public BottomFragmentDialog(BaseActivity activity, int rootId) {
        this(activity, rootId, false);
    }

    public BottomFragmentDialog(BaseActivity activity, int rootId, boolean isFullScreen) {
        // Inflated with a null parent, so the layout root's own layout params are dropped;
        // onCreateView gives rootView wrap-content params instead.
        this(activity, View.inflate(activity, rootId, null), isFullScreen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFullScreen) {
            setStyle(STYLE_NORMAL, android.R.style.Theme_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs on every start, so the window attributes are applied again each time the
        // dialog returns to the foreground.
        window = getDialog().getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setWindowAnimations(R.style.widget_dialog_bottom_style);

        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        // The width is the full display width in pixels at start time, e.g. 1080 on a
        // 1080-pixel-wide screen.
        params.width = getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(params);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Recreated by the system through the no-argument constructor: nothing to show.
        if (rootView == null) {
            dismiss();
            return null;
        }
        otherView = new ImageView(activity);
        // The filler takes the full width and the height above the content.
        LinearLayout.LayoutParams otherParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        otherParams.weight = 1;
        layoutView = new LinearLayout(activity);
        layoutView.setOrientation(LinearLayout.VERTICAL);
        layoutView.addView(otherView, otherParams);

        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels, not dp: 40 on the left and right and 50 below the content.
        rootParams.setMargins(40, 0, 40, 50);
        // Shown again, rootView still sits in the previous layoutView.
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        layoutView.addView(rootView, rootParams);

        // The filler covers the area above the content, so this is the outside-touch handling;
        // with isOutsideTouchDismiss false a tap there does nothing.
        otherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOutsideTouchDismiss){
                    dismiss();
                }
            }
        });
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the event, so back is swallowed only when back dismissal
                // is disabled. Every other key, and back when it is enabled, falls through to the
                // dialog's default handling.
                return !isBackPressedDismiss && keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        // layoutView already holds rootView here, so subclasses can use findViewById in both
        // hooks.
        initView();
        initData();
        return layoutView;
    }

    @SuppressWarnings("unchecked")
    public final <T extends View> T findViewById(int viewId) {
        return (T) layoutView.findViewById(viewId);
    }

    /**
     * 子类复写该方法 初始化view
     */
    protected abstract void initView();

    /**
     * 子类复写该方法 初始化data
     */
    protected abstract void initData();

    public View getLayoutView() {
        return layoutView;
    }

    public void setOutsideTouchDismiss(boolean isOutsideTouchDismiss){
        this.isOutsideTouchDismiss = isOutsideTouchDismiss;
    }

    public void setBackPressedDismiss(boolean isBackPressedDismiss){
        this.isBackPressedDismiss = isBackPressedDismiss;
    }

    /**
     * Needs the activity from one of the activity-taking constructors.
     */
    public void show(){
        show(activity);
    }
    @Override
    public void dismiss() {
        // Any exception from the dismissAllowingStateLoss path is swallowed, so repeated or late
        // dismiss calls don't propagate errors.
        try{
            super.dismiss();
        }catch (Exception e){

        }
    }
}
