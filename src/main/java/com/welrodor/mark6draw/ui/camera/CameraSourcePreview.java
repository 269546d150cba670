package com.welrodor.mark6draw.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview in a SurfaceView of its own. start asks for the camera to start;
 * it starts once the surface is available (at once if it already is). Every child, the surface
 * and any view put inside it in the layout such as the GraphicOverlay, is laid out to fill this
 * view, later children on top.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView mSurfaceView;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay<?> mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    /**
     * Starts the camera source on this preview, now if the surface is available, else when it
     * becomes so. The overlay is told the frame size and facing once the camera runs.
     */
    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        mCameraSource = cameraSource;
        mOverlay = overlay;
        mStartRequested = true;
        startIfReady();
    }

    /** Stops the camera source; start may run it again. */
    public void stop() {
        mStartRequested = false;
        if (mCameraSource != null) mCameraSource.stop();
    }

    /** Stops and releases the camera source for good. */
    public void release() {
        mStartRequested = false;
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        // Both start and the surface callbacks call this, so whichever comes last starts the
        // camera. Until a source is set, a start request does nothing.
        if (!mStartRequested || !mSurfaceAvailable || mCameraSource == null) return;
        mCameraSource.start(mSurfaceView.getHolder());
        // Cleared only after a successful start, so later surfaceChanged calls do not start the
        // camera again. If start throws, the request stays set and the next surface callback
        // retries it.
        mStartRequested = false;
        if (mOverlay != null) {
            Camera.Size size = mCameraSource.getPreviewSize();
            // Frames turned a quarter are upright with width and height swapped.
            boolean turned = (mCameraSource.getFrameRotation() & 1) == 1;
            // Odd rotations turn the frame a quarter. For example, a 1280x720 preview gives the
            // overlay 720 wide by 1280 high.
            int width = turned ? size.height : size.width;
            int height = turned ? size.width : size.height;
            mOverlay.setCameraInfo(width, height, mCameraSource.getCameraFacing());
            mOverlay.clear();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Always follows surfaceCreated, so it also tells that the surface exists.
            surfaceReady();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The camera keeps running here. A missing surface only holds back a start that is
            // still pending.
            mSurfaceAvailable = false;
        }
    }

    private void surfaceReady() {
        mSurfaceAvailable = true;
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e(TAG, "Could not start the camera source", e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every child is measured to exactly this view's size, so the overlay covers the same area
        // as the surface.
        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child positions are relative to this view, so each child spans from 0,0 to this
            // view's own width and height.
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}
