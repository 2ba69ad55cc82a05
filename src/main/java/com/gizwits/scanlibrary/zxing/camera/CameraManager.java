/*
 * A static singleton that holds at most one open Camera, and get returns null until init has run.
 * openDriver opens the camera lazily and closeDriver releases it, and the preview, frame and flash
 * calls all act on that one camera. requestPreviewFrame, closeDriver and isFlashLightOn accept a
 * closed camera, while startPreview, turnOn and turnOff need it open.
 */
package com.gizwits.scanlibrary.zxing.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Holds the one back camera that the scanner shows and decodes, and its flashlight.
 */
public final class CameraManager {

    private static CameraManager cameraManager;
    private Camera camera;

    public static void init() {
        if (cameraManager == null) {
            cameraManager = new CameraManager();
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    /**
     * Opens the back camera once, shows its preview on the holder in portrait, and returns it.
     */
    public Camera openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            // Turns only the on-screen preview to portrait; the bytes handed to preview callbacks
            // keep the sensor's orientation.
            camera.setDisplayOrientation(90);
        }
        // Applied on every call, so a camera that is already open is moved onto the given holder.
        camera.setPreviewDisplay(holder);
        return camera;
    }

    public void startPreview() {
        camera.startPreview();
    }

    /**
     * Stops the preview and closes the camera, if it is open.
     */
    public void closeDriver() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Cleared so that the next openDriver opens the camera again.
            camera = null;
        }
    }

    /**
     * Asks for the next preview frame, if the camera is open.
     */
    public void requestPreviewFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }

    public void turnOn(Camera.Parameters parameters) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        // Every setting in the passed parameters is applied, not only the flash mode.
        camera.setParameters(parameters);
    }

    public void turnOff(Camera.Parameters parameters) {
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    public boolean isFlashLightOn() {
        // Read back from the camera, so it gives the torch's actual state, and false while the
        // camera is closed.
        return camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }
}
