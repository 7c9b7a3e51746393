/*
 * Exercises DefaultDialog's one- and two-button layouts, the static lookup of shown dialogs by id
 * string (getDialog, dismissAll) and show with a time limit, each test on a HomeActivity. Every
 * test dismisses the dialogs it showed, so getDialog gives null for their ids afterwards.
 */
package com.fenterix.beauty.ui.widget.dialog;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenterix.beauty.R;
import com.fenterix.beauty.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultDialogTest {
    /**
     * Built again for each test, since JUnit makes a new instance per test method.
     */
    private final Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();

    @Test
    public void oneButtonViewDismissesByDefaultTwoButtonViewTakesListeners() {
        DefaultDialog one = new DefaultDialog(activity, "one");
        one.setCustomView(DefaultDialog.ENUM_DIALOG_VIEW.ONE_BUTTON_VIEW);
        one.setTitle("Title");
        // The one-button layout has no second button, and setting its text must still not throw.
        one.setSecondBtnText("none");
        assertEquals(View.VISIBLE, one.findViewById(R.id.des_title).getVisibility());
        assertNull(one.findViewById(R.id.second_btn));
        one.show();
        one.findViewById(R.id.first_btn).performClick();
        assertFalse(one.isShowing());
        // Dismissing removes the dialog from the lookup by id.
        assertNull(DefaultDialog.getDialog("one"));

        DefaultDialog two = new DefaultDialog(activity, "two");
        two.setCustomView(DefaultDialog.ENUM_DIALOG_VIEW.TWO_BUTTON_VIEW);
        AtomicInteger clicks = new AtomicInteger();
        // The listeners add 1 and 10, so a total of 11 shows each ran exactly once.
        two.setFirstBtnClickListener(v -> clicks.addAndGet(1));
        two.setSecondBtnTextClickListener(v -> clicks.addAndGet(10));
        two.setSecondBtnText("Go");
        two.show();
        two.findViewById(R.id.first_btn).performClick();
        two.findViewById(R.id.second_btn).performClick();
        assertEquals(11, clicks.get());
        assertEquals("Go", ((TextView) two.findViewById(R.id.second_btn)).getText().toString());
        // Still showing after both clicks, so buttons with listeners set did not close it.
        assertTrue(two.isShowing());
        // Dismissed so that it does not stay registered under "two".
        two.dismiss();
    }

    @Test
    public void aNewerDialogUnderTheSameIdStaysRegisteredWhenTheOlderIsDismissed() {
        DefaultDialog older = new DefaultDialog(activity, "same");
        DefaultDialog newer = new DefaultDialog(activity, "same");
        older.show();
        // show registers under the id. The newer dialog's show replaces the entry, and dismissing
        // the older one must leave the newer one in place.
        assertSame(older, DefaultDialog.getDialog("same"));
        newer.show();
        older.dismiss();
        assertSame(newer, DefaultDialog.getDialog("same"));
        newer.dismiss();
        assertNull(DefaultDialog.getDialog("same"));
    }

    @Test
    public void dismissAllClosesEveryShownDialogAndAShownAgainDialogCloses() {
        DefaultDialog first = new DefaultDialog(activity, "first");
        DefaultDialog second = new DefaultDialog(activity, "second");
        first.show();
        second.show();
        DefaultDialog.dismissAll();
        assertFalse(first.isShowing() || second.isShowing());
        // dismissAll also clears the lookup, not just the windows.
        assertNull(DefaultDialog.getDialog("first"));
        // shown again after its dismiss, it closes again
        first.show();
        assertSame(first, DefaultDialog.getDialog("first"));
        first.dismiss();
        assertFalse(first.isShowing());
    }

    @Test
    public void showForSecondsDismissesAfterThatTime() throws Exception {
        DefaultDialog dialog = new DefaultDialog(activity, "timed");
        long start = System.currentTimeMillis();
        // The argument is in seconds.
        dialog.show(1);
        assertTrue(dialog.isShowing());
        // Polls on wall time for up to 5 s. idle runs tasks already due without moving the looper
        // clock, so the 1 s limit has to pass in real time.
        while (dialog.isShowing() && System.currentTimeMillis() - start < 5_000) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        assertTrue(System.currentTimeMillis() - start >= 1_000);
        assertNull(DefaultDialog.getDialog("timed"));
    }
}
