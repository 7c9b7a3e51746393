/*
 * Base for the app's activities, giving each a log tag and a status-bar helper.
 */
package com.fenterix.beauty.ui.activity.base;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BaseActivity extends Activity {
    /**
     * getClass gives the runtime subclass, so a HomeActivity logs as "HomeActivity".
     */
    public final String TAG = getClass().getSimpleName();

    /**
     * Colours the status bar. lightIcons true gives light icons (for a dark bar), false dark ones.
     */
    protected void setStatusBarColor(int color, boolean lightIcons) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        View decor = window.getDecorView();
        // Reads the current flags so only the light-status-bar bit changes.
        int flags = decor.getSystemUiVisibility();
        if (lightIcons) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
