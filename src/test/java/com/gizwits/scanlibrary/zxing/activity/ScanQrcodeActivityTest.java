/*
 * Robolectric tests that drive ScanQrcodeActivity end to end through intent extras, the camera
 * permission, surface creation, preview frames, a picked image and the back keys. They check the
 * activity's result intent and the pixels of the drawn finder view. Native graphics mode makes
 * Bitmap and Canvas draw for real, so QR codes written into pixels and the drawn frame can both be
 * checked. CameraManager is a static singleton, so camera state carries over between the
 * activities that one test builds.
 */
package com.gizwits.scanlibrary.zxing.activity;

import static com.gizwits.scanlibrary.zxing.activity.ScanQrcodeActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.gizwits.scanlibrary.R;
import com.gizwits.scanlibrary.zxing.camera.CameraManager;
import com.gizwits.scanlibrary.zxing.decoding.DecodeImageUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanQrcodeActivityTest {

    /**
     * The fallback colour when a colour extra is missing or cannot be read.
     */
    private static final int CYAN = 0xFF00BCD4;
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /**
     * Extras are given as key, value pairs, so an odd count throws; setup runs the activity to
     * resumed, and the three frames afterwards let posted work and the layouts it causes run.
     */
    private static ActivityController<ScanQrcodeActivity> start(boolean granted, String... extras) {
        // The scan line repeats for ever: frames come only as the clock moves, so that idle() ends.
        // Each step of the clock gives one frame.
        ShadowChoreographer.setPaused(true);
        // Without the grant the activity asks for the permission instead.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        }
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        ActivityController<ScanQrcodeActivity> controller = Robolectric.buildActivity(ScanQrcodeActivity.class, intent).setup();
        for (int i = 0; i < 3; i++) {
            nextFrame();
        }
        return controller;
    }

    private static void nextFrame() {
        // About one 60 Hz frame of the paused clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Plays the window's part: the preview surface is created; returns the open camera. */
    private static Camera createSurface(Activity activity) throws Exception {
        SurfaceView view = activity.findViewById(R.id.preview_view);
        // The holder's callbacks include ZxingManager's, whose surfaceCreated opens the camera and
        // asks for a frame.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // openDriver returns the camera already open rather than a second one.
        return CameraManager.get().openDriver(view.getHolder());
    }

    private static void assertResult(Activity activity, int resultCode, String result, int code) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        // The result extra is JSON with result before resultCode; the codes seen here are 1 for a
        // read code, 2 for a failed image decode, 3 for cancel and 4 for a denied permission.
        assertEquals("{\"result\":\"" + result + "\",\"resultCode\":" + code + "}",
                shadowOf(activity).getResultIntent().getStringExtra(KEY_SCAN_RESULT));
    }

    private static BitMatrix hello() throws Exception {
        // A 240 × 240 module matrix for "hello", copied pixel by pixel into a frame or a bitmap.
        return new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 240, 240);
    }

    private static int barColor(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.ll_top).getBackground()).getColor();
    }

    private static int lineWidth(Activity activity) {
        return activity.findViewById(R.id.iv).getWidth();
    }

    @Test
    public void cameraFrameWithCodeFinishesWithItsTextAndBlankFramesKeepScanning() throws Exception {
        Activity activity = start(true).get();
        Camera camera = createSurface(activity);
        // An all-zero 640 × 480 NV21 buffer holds no code, so the decoder misses and the scanner
        // asks for another frame.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // Only the scanner's own request after the blank frame lets the next frame through.
        camera.setOneShotPreviewCallback(null);
        // An NV21 frame: black, with the code's white modules in its luminance plane.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        BitMatrix code = hello();
        for (int i = 0; i < 240 * 240; i++) {
            // Module (column i % 240, row i / 240) goes to row + 100, column + 200 of the 640-wide
            // luminance plane, dark modules as 0 and light as 255: i = 241 lands on byte 101 × 640
            // + 201 = 64841.
            frame[(i / 240 + 100) * 640 + i % 240 + 200] = (byte) (code.get(i % 240, i / 240) ? 0 : 255);
        }
        // Each round advances the clock, offers the frame and waits for the decode thread to post
        // its outcome, and the loop ends once the activity finishes.
        for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
            nextFrame();
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(20);
        }
        assertResult(activity, Activity.RESULT_OK, "hello", 1);
    }

    @Test
    public void pickedImageIsDecoded() throws Exception {
        for (boolean withCode : new boolean[]{true, false}) {
            Activity activity = start(true, KEY_CHOOSE_PHOTO_ENABLE, "true").get();
            Camera camera = createSurface(activity);
            // The photo button releases the camera before the picker starts.
            activity.findViewById(R.id.btn_select_photo).performClick();
            assertTrue(shadowOf(camera).isReleased());
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

            // A white bitmap, with the code painted in only when withCode; left blank it holds no
            // code, which gives the failure result.
            Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFFFFFFFF);
            BitMatrix code = hello();
            for (int i = 0; withCode && i < 240 * 240; i++) {
                bitmap.setPixel(i % 240, i / 240, code.get(i % 240, i / 240) ? 0xFF000000 : 0xFFFFFFFF);
            }
            File file = File.createTempFile("picked", ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // A file Uri, whose path goes to the image decode.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            if (withCode) {
                assertResult(activity, Activity.RESULT_OK, "hello", 1);
            } else {
                assertResult(activity, Activity.RESULT_CANCELED, "解析失败", 2);
            }
        }
        // A missing file makes decodeFile give null, so there is no result.
        assertNull(DecodeImageUtil.scanningImage("/no/such/file.png"));
    }

    @Test
    public void backKeyAndBackArrowCancel() {
        Activity byKey = start(true).get();
        // Both down and up are sent, as a real key press would send them.
        byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        byKey.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertResult(byKey, Activity.RESULT_CANCELED, "cancel", 3);
        Activity byArrow = start(true).get();
        // The toolbar's back arrow gives the same result as the key.
        byArrow.findViewById(R.id.iv_left).performClick();
        assertResult(byArrow, Activity.RESULT_CANCELED, "cancel", 3);
    }

    @Test
    public void cameraPermissionIsAskedAndItsAnswerActedOn() throws Exception {
        ScanQrcodeActivity denied = start(false).get();
        // The activity asked for exactly the camera permission.
        assertEquals(CAMERA[0], shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        // -1 is PERMISSION_DENIED, and a denial finishes the activity with code 4.
        denied.onRequestPermissionsResult(100, CAMERA, new int[]{-1});
        assertResult(denied, Activity.RESULT_CANCELED, "No camera permission", 4);

        ScanQrcodeActivity granted = start(false).get();
        createSurface(granted);
        // As on a device without the permission: the camera could not be opened before the grant.
        CameraManager.get().closeDriver();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // 0 is PERMISSION_GRANTED; the grant has to reopen the camera and restart the preview.
        granted.onRequestPermissionsResult(100, CAMERA, new int[]{0});
        // createSurface's openDriver returns the camera that the grant opened, and that camera is
        // previewing.
        assertTrue(shadowOf(createSurface(granted)).isPreviewing());
        assertFalse(granted.isFinishing());
    }

    @Test
    public void flashlightToggleDrivesTheTorchAndShowsItsRealState() throws Exception {
        ActivityController<ScanQrcodeActivity> controller = start(true, KEY_FLASH_LIGHT_ENABLE, "true");
        View light = controller.get().findViewById(R.id.tv_light);
        Camera camera = createSurface(controller.get());
        // Each click toggles the torch, and the view's selected state follows it.
        light.performClick();
        assertTrue(light.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        light.performClick();
        assertFalse(light.isSelected());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        light.performClick();
        // The torch is on but the view is cleared by hand, so only the resume can set it again.
        light.setSelected(false);
        // Robolectric's camera keeps the torch on across the reopen; the resumed toggle shows it.
        controller.pause().resume();
        assertTrue(light.isSelected());
    }

    @Test
    public void scanLineAndFlashlightFollowTheReportedFrame() {
        Activity activity = start(true, KEY_FLASH_LIGHT_ENABLE, "true").get();
        View finder = activity.findViewById(R.id.viewfinderview);
        // The default scale of 0.5 times the finder view's shorter side.
        float side = 0.5f * Math.min(finder.getWidth(), finder.getHeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv).getVisibility());
        // The scan line is as wide as the frame's side, truncated to whole pixels.
        assertEquals((int) side, lineWidth(activity));
        int lightHeight = activity.findViewById(R.id.tv_light).getHeight();
        // The flashlight row's top is the frame's bottom minus the light's height, so it sits just
        // inside the frame.
        assertEquals((int) ((finder.getHeight() + side) / 2 - lightHeight), activity.findViewById(R.id.ll_light).getTop());
    }

    /** The finder view as drawn. */
    private static Bitmap draw(Activity activity) {
        View finder = activity.findViewById(R.id.viewfinderview);
        Bitmap bitmap = Bitmap.createBitmap(finder.getWidth(), finder.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view into a bitmap of its own size, so pixels can be checked at view
        // coordinates.
        finder.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean hasColor(Bitmap bitmap, int color, int top, int bottom) {
        // Rows from top, inclusive, to bottom, exclusive, walked as one flat index.
        for (int i = top * bitmap.getWidth(); i < bottom * bitmap.getWidth(); i++) {
            if (bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth()) == color) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void extrasSetTheScreenUp() {
        Activity activity = start(true, KEY_TITLE, "Scan", KEY_NAV_COLOR, "ff0000", KEY_BORDER_COLOR, "#FF00FF00",
                KEY_DESCRIBE_COLOR, "#0000FF", KEY_DESCRIBE, "one\ntwo", KEY_BORDER_SCALE, "1.5",
                KEY_CHOOSE_PHOTO_ENABLE, "true", KEY_CHOOSE_PHOTO_BUTTON_TITLE, "Album").get();
        assertEquals("Scan", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // "ff0000" has no '#', and it still gives opaque red.
        assertEquals(0xFFFF0000, barColor(activity));
        // Without the flash extra the flashlight row stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_light).getVisibility());
        TextView photo = activity.findViewById(R.id.btn_select_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals("Album", photo.getText().toString());
        // The whole 320px width: the frame spans rows 51 to 371, each prompt line 16 + 3 px.
        assertEquals(320, lineWidth(activity));
        Bitmap drawn = draw(activity);
        // With a 320-px side and the top at row 51, the corner stroke is 10 px thick around row
        // 51, so pixel (1, 52) has the border colour.
        assertEquals(0xFF00FF00, drawn.getPixel(1, 52));
        // With size 16 and spacing 3, the two prompt baselines fall at rows 390 and 409, one
        // inside each range.
        assertTrue(hasColor(drawn, 0xFF0000FF, 371, 390));
        assertTrue(hasColor(drawn, 0xFF0000FF, 390, 409));
    }

    @Test
    public void badOrMissingExtrasFallBack() {
        // "16.5" is no integer: the catch keeps the photo button but skips the scale after it.
        Activity caught = start(true, KEY_DESCRIBE_FONT_SIZE, "16.5", KEY_BORDER_SCALE, "1.5", KEY_NAV_COLOR, "zz",
                KEY_CHOOSE_PHOTO_ENABLE, "true", KEY_CHOOSE_PHOTO_BUTTON_TITLE, "Album").get();
        TextView photo = caught.findViewById(R.id.btn_select_photo);
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals("Album", photo.getText().toString());
        // "zz" cannot be read, so the bar falls back to cyan.
        assertEquals(CYAN, barColor(caught));
        // The skipped scale leaves the default frame: 0.5 × 320 = 160.
        assertEquals(160, lineWidth(caught));
        // A scale of "0" also leaves the 160-px default.
        assertEquals(160, lineWidth(start(true, KEY_BORDER_SCALE, "0").get()));
        Activity plain = start(true).get();
        assertEquals(CYAN, barColor(plain));
        // The photo button stays hidden unless it is enabled.
        assertEquals(View.GONE, plain.findViewById(R.id.btn_select_photo).getVisibility());
        // In the default frame (left 80, top 131, 5-px stroke), pixel (81, 132) lies on the
        // top-left corner mark, which is cyan by default.
        assertEquals(CYAN, draw(plain).getPixel(81, 132));
    }
}
