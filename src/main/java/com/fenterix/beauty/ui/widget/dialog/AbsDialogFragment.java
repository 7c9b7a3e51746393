/*
 * Adds show and dismiss paths to DialogFragment that still work after the host has saved its
 * state. show(activity) tags the dialog with the activity's simple class name and calls
 * showAllowingLoss. That method sets the base class's private dismissed and shown flags by
 * reflection, then adds the fragment with commitAllowingStateLoss. dismiss goes through
 * dismissAllowingStateLoss in the same way.
 */
package com.fenterix.beauty.ui.widget.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.lang.reflect.Field;

public class AbsDialogFragment extends DialogFragment {

    public void show(FragmentActivity activity){
        if(activity.getSupportFragmentManager() != null){
            showAllowingLoss(activity.getSupportFragmentManager(), activity.getClass().getSimpleName());
        }
    }

    public void showAllowingLoss(FragmentManager manager, String tag) {
        try {
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
            Field shown = DialogFragment.class.getDeclaredField("mShownByMe");
            shown.setAccessible(true);
            shown.set(this, true);
        } catch (Exception e) {
            // If either field cannot be found or set, the standard show runs instead, which
            // commits normally.
            show(manager, tag);
            return;
        }
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {

        // With no fragment manager the fragment is not attached, so there is nothing to remove.
        if(getFragmentManager() == null){
            return;
        }
        super.dismissAllowingStateLoss();
    }
}
