/*
 * The camera is reached only through the static CameraManager, so onCreate must run before any
 * other call: it creates that singleton and the decode executor, and registers for surface events.
 * Scanning starts only once there is both a surface and a resume, and hasSurface lets whichever
 * comes last open the camera and ask for one frame. Each frame is decoded on the single decode
 * thread, and the outcome goes back to the UI thread. There a miss asks for the next frame and a
 * hit goes to the listener, so at most one frame is in flight. The scanning flag, cleared in
 * onPause, makes outcomes that arrive late drop.
 */
package com.gizwits.scanlibrary.zxing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gizwits.scanlibrary.zxing.camera.CameraManager;
import com.gizwits.scanlibrary.zxing.view.ViewfinderView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the camera on the preview surface and decodes its frames for a QR code, one at a time and
 * off the main thread, until a code is found or the scanner is paused.
 */
public class ZxingManager implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Called on the UI thread with the decoded result and a greyscale thumbnail of the frame it
     * came from; after it, no more frames are requested.
     */
    public interface OnResultListener {
        void OnResult(Result result, Bitmap barcode);
    }

    private final Activity activity;
    private final SurfaceView surfaceView;
    /**
     * Touched only from the executor's one worker thread, so one reader serves every frame.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private ExecutorService decodeExecutor;
    private OnResultListener onResultListener;
    private boolean hasSurface;
    private boolean scanning;
    /**
     * Read when the camera opens, and each frame's bytes are read with this width and height.
     */
    private Camera.Size previewSize;

    public ZxingManager(Activity activity, ViewfinderView viewfinderView, SurfaceView surfaceView) {
        this.activity = activity;
        this.surfaceView = surfaceView;
    }

    public void setOnResultListener(OnResultListener onResultListener) {
        this.onResultListener = onResultListener;
    }

    public void onCreate() {
        CameraManager.init();
        // One worker thread, which keeps the shared reader to one thread and the frames in order.
        decodeExecutor = Executors.newSingleThreadExecutor();
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Starts the preview and the scanning, or leaves them to surfaceCreated while there is no
     * surface yet.
     */
    public void onResume() {
        if (!hasSurface) {
            return;
        }
        try {
            // openDriver returns the camera that is already open if there is one, so a second
            // resume does not open another.
            previewSize = CameraManager.get().openDriver(surfaceView.getHolder()).getParameters().getPreviewSize();
            CameraManager.get().startPreview();
            // Set before the frame request, so that onDecoded does not drop the first outcome.
            scanning = true;
            // A one-shot request, so only one frame comes back; onDecoded asks for each later one.
            CameraManager.get().requestPreviewFrame(this);
        } catch (IOException | RuntimeException e) {
            // Without the camera permission the camera cannot be opened; the grant resumes again.
            Log.e("devtag", "camera not opened", e);
        }
    }

    public void onPause() {
        // Cleared before the camera closes, so outcomes still on the decode thread are dropped on
        // the UI thread; requestPreviewFrame does nothing once the camera is closed.
        scanning = false;
        CameraManager.get().closeDriver();
    }

    public void onDestroy() {
        decodeExecutor.shutdownNow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            onResume();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open here; only onPause closes it.
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Taken when the frame arrives, so the task keeps this size even if a later resume changes
        // the field.
        final Camera.Size size = previewSize;
        decodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first width × height bytes, the NV21 luminance plane, are read, over
                // the whole frame and not mirrored: a 640 × 480 frame has 460800 bytes, and the
                // first 307200 of them are used.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                        0, 0, size.width, size.height, false);
                Result result = null;
                Bitmap barcode = null;
                try {
                    // A frame with no readable code throws ReaderException, which leaves both the
                    // result and the thumbnail null.
                    result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                    barcode = Bitmap.createBitmap(source.renderThumbnail(), source.getThumbnailWidth(),
                            source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
                } catch (ReaderException e) {
                    // No code in this frame.
                } finally {
                    // Runs after every frame, found or not, so that no state carries into the next
                    // decode.
                    reader.reset();
                }
                // Called on both outcomes; a null result makes the UI thread keep scanning.
                onDecoded(result, barcode);
            }
        });
    }

    private void onDecoded(final Result result, final Bitmap barcode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After onPause, an outcome still in flight is ignored and no new frame is
                // requested.
                if (!scanning) {
                    return;
                }
                if (result == null) {
                    // The only place where scanning goes on; without it the preview keeps showing
                    // but no more frames are decoded.
                    CameraManager.get().requestPreviewFrame(ZxingManager.this);
                } else if (onResultListener != null) {
                    onResultListener.OnResult(result, barcode);
                }
            }
        });
    }
}
