/*
 * Opens camera 0 on a dedicated handler thread and picks the preview size closest to 640x480, in
 * NV21. For every preview frame it samples the luma plane down to a 160x90 gray array and hands it
 * to the callback with an elapsedRealtime timestamp. Because the camera is opened on that thread,
 * its preview callbacks run there too, and all camera access stays on it. start creates the thread
 * and posts the opening; stop posts the closing, then quits and joins the thread. Failures reach
 * onError instead of being thrown.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/**
 * 摄像头取帧：在后台线程打开第一个摄像头（电视的 USB 摄像头走 android.hardware.Camera），
 * 把每帧 NV21 的亮度平面缩小到 JumpDetector 的 160x90 交给回调。
 */
@SuppressWarnings("deprecation")
public class CameraEngine {
    private static final int WANT_WIDTH = 640;
    private static final int WANT_HEIGHT = 480;

    /**
     * Both methods run on the camera thread, and onFrame gets a new array each time.
     */
    public interface FrameCallback {
        void onFrame(byte[] gray, long timestampMs);

        void onError(String message);
    }

    private final FrameCallback callback;
    private HandlerThread thread;
    /**
     * Set by start and cleared by stop; stop returns early while the thread is null.
     */
    private Handler handler;
    /** Only touched on the camera thread. */
    private Camera camera;

    public CameraEngine(Context context, FrameCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call makes a new thread, so it is paired with stop.
     */
    public synchronized void start() {
        thread = new HandlerThread("CameraThread");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                open();
            }
        });
    }

    private void open() {
        if (Camera.getNumberOfCameras() == 0) {
            callback.onError("未检测到摄像头，请接入 USB 摄像头");
            return;
        }
        try {
            // The old Camera API delivers callbacks on the looper of the thread that called open,
            // which is why this runs on the camera thread.
            camera = Camera.open(0);
            Camera.Parameters params = camera.getParameters();
            Camera.Size best = null;
            // If the list is empty, best stays null and the setPreviewSize line throws, which the
            // catch below reports as an open failure.
            for (Camera.Size s : params.getSupportedPreviewSizes()) {
                // Strict < keeps the first of equally close sizes.
                if (best == null || distance(s) < distance(best)) best = s;
            }
            params.setPreviewSize(best.width, best.height);
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            final int width = best.width, height = best.height;
            camera.setPreviewTexture(new SurfaceTexture(10));
            // A single buffer of NV21 size, width x height luma bytes plus half that again for
            // chroma, e.g. 460800 bytes at 640x480; frames that arrive while it is out are
            // dropped.
            camera.addCallbackBuffer(new byte[width * height * 3 / 2]);
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera cam) {
                    // The timestamp is taken when the frame arrives here, not from the camera.
                    callback.onFrame(scaleLuma(data, width, height), SystemClock.elapsedRealtime());
                    // The buffer goes back only now, so slow detection delays the next frame.
                    cam.addCallbackBuffer(data);
                }
            });
            camera.startPreview();
        } catch (Exception e) {
            // A half-opened camera is released before reporting, so a later start can open it
            // again.
            closeCamera();
            callback.onError("摄像头打开失败（" + e.getMessage() + "）");
        }
    }

    /**
     * Sum of the width and height differences: 640x360 scores 120 and 800x600 scores 280, so
     * 640x360 wins.
     */
    private static int distance(Camera.Size s) {
        return Math.abs(s.width - WANT_WIDTH) + Math.abs(s.height - WANT_HEIGHT);
    }

    /** Samples the NV21 luma plane (the first width x height bytes) down to JumpDetector's size. */
    private static byte[] scaleLuma(byte[] nv21, int width, int height) {
        byte[] gray = new byte[JumpDetector.WIDTH * JumpDetector.HEIGHT];
        for (int y = 0; y < JumpDetector.HEIGHT; y++) {
            // Nearest-neighbour sampling with integer division: at 640x480, output row y reads
            // source row y*480/90 (row 89 reads 474) and column x reads x*4.
            int row = (y * height / JumpDetector.HEIGHT) * width;
            for (int x = 0; x < JumpDetector.WIDTH; x++) {
                gray[y * JumpDetector.WIDTH + x] = nv21[row + x * width / JumpDetector.WIDTH];
            }
        }
        return gray;
    }

    private void closeCamera() {
        if (camera == null) return;
        // The callback is cleared first so no frame reaches it while the preview stops.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        // Null lets a repeated close, such as stop after a failed open, return early.
        camera = null;
    }

    public synchronized void stop() {
        if (thread == null) return;
        // Posted before quitSafely, which still runs messages already due, so the close happens
        // before the thread ends.
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeCamera();
            }
        });
        thread.quitSafely();
        try {
            // The camera is released before a later start() opens it again.
            thread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the fields are still cleared even if the camera thread
            // has not finished.
            Thread.currentThread().interrupt();
        }
        thread = null;
        handler = null;
    }
}
