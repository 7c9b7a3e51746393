/*
 * Connection prompt built on DefaultDialog with a fixed id, so every instance shares the registry
 * slot "DevConnectDialog". The constructor inflates its own layout and looks up btn_connet_wifi,
 * so setConfirmBtnListener can be called right after construction. Unlike the base, it is
 * cancelled by a touch outside.
 */
package com.fenterix.beauty.ui.widget.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenterix.beauty.R;

public class DevConnectDialog extends DefaultDialog {
    public static final String TAG = "DevConnectDialog";

    private View rootView;
    private TextView wifiBtn;

    public DevConnectDialog(@NonNull Context context) {
        super(context, R.style.widget_dialog_style, "DevConnectDialog");
        setCanceledOnTouchOutside(true);

        LinearLayout.LayoutParams mparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView = View.inflate(context, R.layout.dialog_connnet_layout, null);
        setContentView(rootView, mparams);
        // findViewById searches the content view, so this lookup must come after setContentView.
        wifiBtn = findViewById(R.id.btn_connet_wifi);
    }

    public void setConfirmBtnListener(View.OnClickListener listener){
        wifiBtn.setOnClickListener(listener);
    }
}
