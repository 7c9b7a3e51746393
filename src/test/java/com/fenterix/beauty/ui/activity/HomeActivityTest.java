package com.fenterix.beauty.ui.activity;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.fenterix.beauty.R;
import com.fenterix.beauty.ui.widget.dialog.DevConnectDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void connectWithNothingReachableShowsDevConnectDialogWhoseButtonOpensWifiSettings() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.findViewById(R.id.btn_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DevConnectDialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.btn_connet_wifi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
