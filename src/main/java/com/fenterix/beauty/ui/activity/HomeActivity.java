/*
 * Picks the camera path when the button is pressed: a USB device first, then an active Wi-Fi
 * connection, and only then the dialog. On Wi-Fi, the SoC type handed to PreviewFullActivity
 * depends on whether the network's gateway address equals BekenSdk's CAMERA_IP.
 */
package com.fenterix.beauty.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;

import com.dalterex.libs.comnutils.utils.VLog;
import com.fenterix.beauty.R;
import com.fenterix.beauty.lib.ISocSdk;
import com.fenterix.beauty.lib.beken.BekenSdk;
import com.fenterix.beauty.ui.activity.base.BaseActivity;
import com.fenterix.beauty.ui.widget.dialog.DevConnectDialog;

/**
 * One connect button: a USB camera opens PreviewUsbActivity, a Wi-Fi camera PreviewFullActivity,
 * and with neither DevConnectDialog points the user to the Wi-Fi settings.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setStatusBarColor(Color.WHITE, false);
        findViewById(R.id.btn_connect).setOnClickListener(v -> connect());
    }

    private void connect() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Any attached USB device counts, and this check comes first, so it wins over a Wi-Fi
        // connection.
        if (usbManager != null && !usbManager.getDeviceList().isEmpty()) {
            startActivity(new Intent(this, PreviewUsbActivity.class));
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which falls through to the dialog.
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI) {
            Intent intent = new Intent(this, PreviewFullActivity.class);
            // Any Wi-Fi network whose gateway is not the Beken address is treated as SOC_BOLIU.
            intent.putExtra("soc_type", isBekenGateway() ? ISocSdk.SOC_BEKEN : ISocSdk.SOC_BOLIU);
            startActivity(intent);
            return;
        }
        DevConnectDialog dialog = new DevConnectDialog(this);
        dialog.setConfirmBtnListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        });
        dialog.show();
    }

    /**
     * The Beken camera is its Wi-Fi network's gateway.
     */
    private boolean isBekenGateway() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int gw = wifi.getDhcpInfo().gateway;
        String gateway = (gw & 0xff) + "." + (gw >> 8 & 0xff) + "." + (gw >> 16 & 0xff) + "." + (gw >> 24 & 0xff);
        VLog.i(TAG, "wifi gateway:" + gateway);
        return gateway.equals(new BekenSdk().CAMERA_IP);
    }
}
