package com.fenterix.beauty.ui.activity;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.fenterix.beauty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashShowsCopyrightWaitsThenOpensHomeAndFinishes() throws Exception {
        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView copyright = splash.findViewById(R.id.txt_version);
        assertEquals(splash.getString(R.string.app_copyright), copyright.getText().toString());

        Intent next = null;
        // Waits on wall time. idle runs only main-looper tasks already due and never moves its
        // clock, so the 20 ms sleeps supply the delay, and the 10 s cap ends the loop if nothing
        // starts.
        while (next == null && System.currentTimeMillis() - start < 10_000) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("splash opened no screen", next);
        // start is taken before setup, so this bounds the whole splash, not only the polling loop.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
