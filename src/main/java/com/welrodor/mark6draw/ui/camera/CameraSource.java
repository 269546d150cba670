package com.welrodor.mark6draw.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the camera preview and feeds its frames to a detector. start opens the camera with the
 * requested facing, preview size, frame rate, focus and flash modes (each applied only when the
 * camera supports it, else the nearest supported value or the camera's default), shows the preview
 * on the given surface and takes the NV21 preview frames. Each frame goes, as a vision Frame turned
 * upright by its rotation, to detector.receiveFrame on a thread of its own. Detection is slower
 * than the preview, so only the latest frame waits: a newer one replaces it.
 * stop closes the camera; release also releases the detector.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";
    /**
     * One buffer is being detected, one waits in the worker, and one is left for the camera to
     * fill. With fewer, the camera has no free buffer while both worker slots are taken.
     */
    private static final int BUFFER_COUNT = 3;

    private final Context mContext;
    private final Detector<?> mDetector;
    private int mFacing = CAMERA_FACING_BACK;
    /**
     * Defaults. In start they become the nearest values the camera supports.
     */
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30f;
    private String mFlashMode;
    private String mFocusMode;

    /**
     * Guards mCamera for start, stop and doZoom. returnBuffer takes it too, so a buffer only goes
     * to the camera that is open.
     */
    private final Object mCameraLock = new Object();
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private int mFrameRotation = Frame.ROTATION_0;
    /**
     * Volatile because the preview callback reads it on the camera's callback thread without the
     * lock.
     */
    private volatile FrameWorker mWorker;

    private CameraSource(Context context, Detector<?> detector) {
        mContext = context;
        mDetector = detector;
    }

    public static class Builder {

        private final CameraSource mSource;

        public Builder(Context context, Detector<?> detector) {
            if (context == null || detector == null) {
                throw new IllegalArgumentException("A context and a detector are needed");
            }
            mSource = new CameraSource(context, detector);
        }

        /** CAMERA_FACING_BACK or CAMERA_FACING_FRONT. */
        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
                throw new IllegalArgumentException("Unknown camera facing " + facing);
            }
            mSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid preview size " + width + "x" + height);
            }
            mSource.mRequestedWidth = width;
            mSource.mRequestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) throw new IllegalArgumentException("Invalid fps " + fps);
            mSource.mRequestedFps = fps;
            return this;
        }

        /** A Camera.Parameters.FLASH_MODE_* value, or null to keep the camera's default. */
        public Builder setFlashMode(String mode) {
            mSource.mFlashMode = mode;
            return this;
        }

        /** A Camera.Parameters.FOCUS_MODE_* value, or null to keep the camera's default. */
        public Builder setFocusMode(String mode) {
            mSource.mFocusMode = mode;
            return this;
        }

        /**
         * Returns the same instance each time, so setters called after build still change it.
         */
        public CameraSource build() {
            return mSource;
        }
    }

    /**
     * Opens the camera and starts the preview on the holder's surface, which must exist. Does
     * nothing if already started.
     *
     * @throws IOException if no camera with the requested facing can be opened or started
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (mCameraLock) {
            // A second start while running ignores the holder.
            if (mCamera != null) return this;
            int[] found = findCamera(mFacing);
            Camera camera;
            try {
                if (found != null) {
                    camera = Camera.open(found[0]);
                } else if (mFacing == CAMERA_FACING_BACK) {
                    // No camera info to go by: the platform's first back-facing camera, if any.
                    camera = Camera.open();
                } else {
                    camera = null;
                }
            } catch (RuntimeException e) {
                // Camera.open reports failure, for example a camera in use, with a
                // RuntimeException. It is rethrown as IOException so callers handle one type.
                throw new IOException("Could not open the camera", e);
            }
            if (camera == null) throw new IOException("No camera facing " + mFacing);

            try {
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = choosePreviewSize(params);
                params.setPreviewSize(size.width, size.height);
                // NV21 is the format the worker gives to Frame and the format the buffer size is
                // computed for.
                params.setPreviewFormat(ImageFormat.NV21);
                int[] fpsRange = chooseFpsRange(params);
                // With no supported ranges, the camera keeps its default rate.
                if (fpsRange != null) params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                if (mFocusMode != null && isSupported(params.getSupportedFocusModes(), mFocusMode)) {
                    params.setFocusMode(mFocusMode);
                }
                if (mFlashMode != null && isSupported(params.getSupportedFlashModes(), mFlashMode)) {
                    params.setFlashMode(mFlashMode);
                }
                camera.setParameters(params);

                // The sensor's mounting angle, unknown without camera info, and the display
                // rotation give the turn that makes frames upright.
                int sensorDegrees = found != null ? found[1] : 0;
                int displayDegrees = displayRotationDegrees();
                int frameDegrees;
                int previewDegrees;
                if (mFacing == CAMERA_FACING_FRONT) {
                    // The front preview is mirrored, so its turn is the inverse. Sensor 270 with
                    // display 0 gives frame 270 and preview 90.
                    frameDegrees = (sensorDegrees + displayDegrees) % 360;
                    previewDegrees = (360 - frameDegrees) % 360;
                } else {
                    // Back camera: sensor 90 with display 0 gives 90; with display 90 it gives 0.
                    frameDegrees = (sensorDegrees - displayDegrees + 360) % 360;
                    previewDegrees = frameDegrees;
                }
                camera.setDisplayOrientation(previewDegrees);

                mPreviewSize = size;
                // Degrees become quarter turns: 270 gives 3, which is Frame.ROTATION_270.
                mFrameRotation = frameDegrees / 90;
                // Made before the callback is set, so the first frame finds a worker. It is
                // started only once the camera is fully set up.
                mWorker = new FrameWorker(camera, size.width, size.height, mFrameRotation);

                // NV21 uses 12 bits per pixel, so 1024x768 gives 1024*768*12/8 = 1,179,648 bytes.
                int bufferSize = (int) Math.ceil(size.width * size.height
                        * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0);
                // With a buffered callback, the camera delivers frames only into buffers added
                // here.
                for (int i = 0; i < BUFFER_COUNT; i++) camera.addCallbackBuffer(new byte[bufferSize]);
                camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera cam) {
                        FrameWorker worker = mWorker;
                        // data is one of the added buffers. It goes back to the camera only
                        // through the worker.
                        if (worker != null && data != null) worker.offer(data);
                    }
                });
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException | RuntimeException e) {
                // A failure after open releases the camera, so a failed start leaves the source
                // stopped and able to start again.
                camera.release();
                mWorker = null;
                throw e instanceof IOException ? (IOException) e
                        : new IOException("Could not start the camera", e);
            }
            // Set only after the preview runs. Until then stop sees nothing to close.
            mCamera = camera;
            mWorker.start();
        }
        return this;
    }

    /** Stops the preview and the frame thread and closes the camera. The source can start again. */
    public void stop() {
        Camera camera;
        FrameWorker worker;
        // Fields are cleared under the lock, but joined and closed outside it. The worker's
        // returnBuffer needs this lock, so joining while holding it would stall until the timeout.
        synchronized (mCameraLock) {
            camera = mCamera;
            worker = mWorker;
            mCamera = null;
            mWorker = null;
        }
        if (worker != null) {
            // Drops the waiting frame. The loop ends after any detection in progress.
            worker.finish();
            try {
                // A detection in progress is let finish, so it does not outlive the camera.
                worker.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (camera != null) {
            camera.stopPreview();
            // Cleared so that no frame arrives between stopping and releasing.
            camera.setPreviewCallbackWithBuffer(null);
            try {
                camera.setPreviewDisplay(null);
            } catch (IOException e) {
                Log.w(TAG, "Could not clear the preview display", e);
            }
            camera.release();
        }
    }

    /** Stops the camera and releases the detector (and so its processor). */
    public void release() {
        stop();
        // stop comes first, so the frame thread has ended, or been told to end, before the
        // detector is released.
        mDetector.release();
    }

    /**
     * Zooms by a pinch's scale factor: the camera's zoom step whose ratio is nearest the current
     * ratio times scale. Returns the new zoom step, or 0 when not started or zoom is unsupported.
     */
    public int doZoom(float scale) {
        synchronized (mCameraLock) {
            if (mCamera == null) return 0;
            Camera.Parameters params = mCamera.getParameters();
            if (!params.isZoomSupported()) return 0;
            List<Integer> ratios = params.getZoomRatios();
            if (ratios == null || ratios.isEmpty()) return 0;
            // The current step is clamped into the ratio list.
            int current = Math.min(Math.max(params.getZoom(), 0), ratios.size() - 1);
            // Ratios are in hundredths: at 100 (1x), a pinch of 1.5 targets 150.
            float target = ratios.get(current) * scale;
            int best = 0;
            // On a tie the lower step is kept.
            for (int i = 1; i < ratios.size(); i++) {
                if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(best) - target)) best = i;
            }
            // Clamped to getMaxZoom in case the ratio list is longer than the step range.
            best = Math.min(best, params.getMaxZoom());
            params.setZoom(best);
            mCamera.setParameters(params);
            return best;
        }
    }

    /** The preview size the camera delivers frames in (before rotation), or null before start. */
    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    /** Quarter turns clockwise (Frame.ROTATION_*) that make the camera's frames upright. */
    public int getFrameRotation() {
        return mFrameRotation;
    }

    /** Returns {camera id, sensor orientation degrees} of the first camera facing so, or null. */
    private static int[] findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) return new int[]{id, info.orientation};
        }
        return null;
    }

    private int displayRotationDegrees() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm != null ? wm.getDefaultDisplay() : null;
        // getRotation gives 0..3 for quarter turns, so times 90 gives degrees.
        return display != null ? display.getRotation() * 90 : 0;
    }

    /** The supported preview size nearest the requested one. */
    private Camera.Size choosePreviewSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        // Without a list, the camera's current preview size is used.
        if (sizes == null || sizes.isEmpty()) return params.getPreviewSize();
        Camera.Size best = sizes.get(0);
        for (Camera.Size s : sizes) {
            if (sizeDistance(s) < sizeDistance(best)) best = s;
        }
        return best;
    }

    private int sizeDistance(Camera.Size s) {
        // Requested 1024x768: 1280x720 scores 256+48=304 and 800x600 scores 224+168=392, so
        // 1280x720 wins. The first of equal scores wins.
        return Math.abs(s.width - mRequestedWidth) + Math.abs(s.height - mRequestedHeight);
    }

    /** The supported fps range (in thousandths) nearest the requested rate, or null. */
    private int[] chooseFpsRange(Camera.Parameters params) {
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        if (ranges == null || ranges.isEmpty()) return null;
        // Ranges are in thousandths: 30 fps gives 30000. For that target, [15000,30000] scores
        // 15000 and [30000,30000] scores 0.
        int target = (int) (mRequestedFps * 1000);
        int[] best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int[] r : ranges) {
            int distance = Math.abs(target - r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(target - r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (distance < bestDistance) {
                best = r;
                bestDistance = distance;
            }
        }
        return new int[]{best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]};
    }

    private static boolean isSupported(List<String> supported, String value) {
        return supported != null && supported.contains(value);
    }

    /**
     * Hands preview frames to the detector on its own thread. It keeps at most one waiting frame:
     * a newer frame replaces it and the replaced buffer goes back to the camera. After detection
     * the buffer goes back to the camera too, unless the camera was stopped meanwhile.
     */
    private class FrameWorker extends Thread {

        private final Object mLock = new Object();
        private final Camera mWorkerCamera;
        private final int mWidth;
        private final int mHeight;
        private final int mRotation;
        private byte[] mPending;
        private boolean mActive = true;

        FrameWorker(Camera camera, int width, int height, int rotation) {
            super("CameraSource frames");
            // A thread left running after the join timeout does not keep the JVM from exiting.
            setDaemon(true);
            mWorkerCamera = camera;
            mWidth = width;
            mHeight = height;
            mRotation = rotation;
        }

        void offer(byte[] data) {
            byte[] replaced;
            synchronized (mLock) {
                // After finish, frames are dropped, not returned, since stop is closing the
                // camera.
                if (!mActive) return;
                replaced = mPending;
                mPending = data;
                mLock.notifyAll();
            }
            // Returned outside mLock, so the two locks are never held together here.
            if (replaced != null) returnBuffer(replaced);
        }

        void finish() {
            synchronized (mLock) {
                mActive = false;
                mPending = null;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (mLock) {
                    // A loop, so a spurious wakeup waits again.
                    while (mActive && mPending == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            // stop does not interrupt; it ends the loop through finish.
                            return;
                        }
                    }
                    // finish wins over a waiting frame.
                    if (!mActive) return;
                    data = mPending;
                    mPending = null;
                }
                try {
                    Frame frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mWidth, mHeight, ImageFormat.NV21)
                            .setRotation(mRotation)
                            .build();
                    mDetector.receiveFrame(frame);
                } catch (RuntimeException e) {
                    // A failed detection is only logged, and the loop goes on to the next frame.
                    Log.e(TAG, "Frame detection failed", e);
                }
                returnBuffer(data);
            }
        }

        private void returnBuffer(byte[] data) {
            synchronized (mCameraLock) {
                // The buffer goes only to the camera this worker was made for, and only while that
                // camera is still open. After stop or a restart it is dropped.
                if (mCamera == mWorkerCamera) mWorkerCamera.addCallbackBuffer(data);
            }
        }
    }
}
