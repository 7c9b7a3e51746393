/*
 * Runs PreviewActivity against a CameraStandIn that announces device type 86 at CAMERA_IP, and
 * draws into a 320x470 Display. It checks the on-screen picture, that one tap saves one snapshot,
 * the command sent by the action grid, and the device's pause and resume commands. Native graphics
 * mode gives real pixels, so frame content is judged with find, which returns mean x, mean y and
 * pixel count.
 */
package com.fenterix.beauty.ui.activity;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenterix.beauty.R;
import com.fenterix.beauty.handler.RecordHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.CameraStandIn;

import static com.fenterix.beauty.ui.activity.PreviewTestKit.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewActivityTest {
    private CameraStandIn camera;
    private ActivityController<PreviewActivity> controller;

    @After
    public void close() {
        if (controller != null) {
            // The activity is torn down before the camera is closed; each step is skipped if the
            // test failed before that field was set.
            controller.pause().stop().destroy();
        }
        if (camera != null) {
            camera.close();
        }
    }

    @Test
    public void commandDeviceGetsActionCommandsAndPausesAndResumesThePreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, as this test saves a picture and records.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera = new CameraStandIn(CAMERA_IP, 86, frames());
        controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity activity = controller.get();
        Display display = new Display(320, 470).attach(activity);
        // the frame is drawn stretched over the surface: its red block stays top left
        int[] red = find(RED, display.nextFrame());
        // The sample frame is 640x360 with its red block top left; stretched over 320x470, the
        // block's centre must stay in the top-left quarter, below x 80 and y 120.
        assertTrue(red[0] < 80 && red[1] < 120);
        // one snapshot tap saves one picture, however many frames come before the UI thread saves it
        activity.findViewById(R.id.img_snapshot).performClick();
        // skipFrames waits without running the main looper, so the snapshot work stays queued
        // while three more frames are drawn.
        display.skipFrames(3);
        waitFor("the snapshot", () -> !(boolean) getField(activity, "isCapturing"));
        // Exactly one broadcast shows the extra frames did not add a second picture.
        assertEquals(1, Display.scans(app));
        // type 86 shows the action grid in place of the head bar
        View actions = activity.findViewById(R.id.ly_sex_action_parent);
        waitFor("the action grid", () -> actions.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.head_layout).getVisibility());
        GridView grid = activity.findViewById(R.id.ly_sex_action_grid);
        // Clicking grid item 0 must reach the camera as the logged control command.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        waitFor("the action command", () -> camera.commandLog.contains("ctrl ff 04 56 00 01 57"));

        RecordHandler recorder = getField(activity, "recordHandler");
        activity.findViewById(R.id.img_record).performClick();
        assertTrue(recorder.isRecording());
        // 145 pauses the preview and ends the recording; no recording starts while paused
        camera.sendDeviceCommand(145);
        waitFor("the pause", () -> !(boolean) getField(activity, "isShowPreview") && !recorder.isRecording());
        ImageView recordButton = activity.findViewById(R.id.img_record);
        assertEquals(R.drawable.camera_ic_video, shadowOf(recordButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_record).getVisibility());
        activity.findViewById(R.id.img_record).performClick();
        // idle runs the click's posted work, so the recorder check sees its final state.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(recorder.isRecording());
        camera.sendDeviceCommand(144);
        waitFor("the resume", () -> getField(activity, "isShowPreview"));
        // More than 1000 red pixels shows frames are drawn again after command 144.
        assertTrue(find(RED, display.nextFrame())[2] > 1000);
    }
}
