/*
 * Starts the app under Robolectric the way a launcher would and prints what each screen shows.
 * start() resolves the package's launch intent and builds and sets up that activity. It then idles
 * the main looper repeatedly until the activity has started another one or 10 s have passed, and
 * builds that next activity from the recorded intent. show and print walk each window's view tree
 * depth-first. runInHost is the shared entry that the main methods here and in LibraryExample use
 * to run a single test method outside a suite.
 */
package com.fenterix.beauty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: the manifest's launcher activity is started as
 * Android's launcher would, the main looper runs until the splash opens the next screen, and what
 * each screen shows is printed. It is run by main(), not with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        runInHost(AppStart.class, "start");
    }

    /**
     * Runs one method of a Robolectric-run class in its host, prints any failure and exits.
     */
    public static void runInHost(Class<?> runClass, String method) {
        // Request.method runs just the named method with the class's own runner, so its RunWith
        // annotation brings up Robolectric.
        Result result = new JUnitCore().run(Request.method(runClass, method));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 on success and 1 otherwise; System.exit also ends any threads still
        // running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This assumes the manifest declares a launcher activity. The intent's component names the
        // activity class, which is loaded by name.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(splash);
        Intent next = null;
        long deadline = System.currentTimeMillis() + 10_000;
        // Each pass idles the main looper, running whatever is queued for it, and then checks
        // whether the splash has started an activity. With the 50 ms sleeps, that allows at most
        // about 200 passes before the deadline.
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Returns without failing, so the run passes having printed only the splash.
        if (next == null) {
            System.out.println("the splash opened no screen within 10 s");
            return;
        }
        System.out.println(splash.getClass().getSimpleName() + " finished: " + splash.isFinishing());
        Activity home = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        show(home);
    }

    private static void show(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree, because the
        // recursion below is never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views print their text. Other views print their content description when they have
        // one, and the view with the splash_logo id prints a fixed label when it has neither.
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        } else if (view.getId() == com.fenterix.beauty.R.id.splash_logo) {
            System.out.println(indent + "logo");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in tree order rather
                // than an outline.
                print(group.getChildAt(i), indent);
            }
        }
    }
}
