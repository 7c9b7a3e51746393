/*
 * Drives HomeActivity's connect button under network states set on the shadowed
 * ConnectivityManager and WifiManager. With no active network it expects a DevConnectDialog whose
 * button dismisses the dialog and starts the system Wi-Fi settings. On a connected Wi-Fi network
 * it expects PreviewFullActivity to start, with a soc_type extra chosen from the DHCP gateway
 * address.
 */
package com.fenterix.beauty.ui.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.fenterix.beauty.R;
import com.fenterix.beauty.lib.ISocSdk;
import com.fenterix.beauty.ui.widget.dialog.DevConnectDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void connectWithNothingReachableShowsDevConnectDialogWhoseButtonOpensWifiSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // No active network is the case that should bring up the connect dialog.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.btn_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DevConnectDialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_connet_wifi).performClick();
        // idle runs any work posted to the main thread, so the dialog and started-activity state
        // is final before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void wifiOpensFullPreviewWithTheSdkOfItsGateway() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds addresses with the first byte lowest: the Beken camera, 127.0.0.2
        dhcp.gateway = 2 << 24 | 127;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_connect).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewFullActivity.class.getName(), next.getComponent().getClassName());
        // getIntExtra gives 0 when the extra is missing.
        assertEquals(ISocSdk.SOC_BEKEN, next.getIntExtra("soc_type", 0));
        // any other gateway (here 192.168.169.1) is a BlSdk camera
        dhcp.gateway = 1 << 24 | 169 << 16 | 168 << 8 | 192;
        home.findViewById(R.id.btn_connect).performClick();
        next = shadowOf(home).getNextStartedActivity();
        assertEquals(PreviewFullActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ISocSdk.SOC_BOLIU, next.getIntExtra("soc_type", 0));
    }
}
