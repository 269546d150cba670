package com.welrodor.mark6draw.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview that holds graphics for detected items. Graphics work in
 * frame coordinates (the upright camera frame); setCameraInfo gives the frame size and the camera
 * facing, so each graphic can turn its coordinates into view coordinates with scaleX/scaleY and
 * translateX/translateY. The preview is stretched to fill the view, so x and y scale separately.
 * For the front camera x is mirrored, as its preview is.
 * Graphics may be added or cleared from any thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Guards mGraphics. Adding, clearing, hit testing and drawing all hold it, because they run on
     * different threads.
     */
    private final Object mLock = new Object();
    private final List<T> mGraphics = new ArrayList<>();
    /**
     * Graphics read the preview size and facing without the lock while drawing, so these fields
     * are volatile.
     */
    private volatile int mPreviewWidth;
    private volatile int mPreviewHeight;
    /**
     * Until setCameraInfo runs, x is not mirrored.
     */
    private volatile int mFacing = CameraSource.CAMERA_FACING_BACK;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A graphic drawn on the overlay. Subclasses draw themselves and tell whether a point of the
     * overlay lies inside them.
     */
    public abstract static class Graphic {

        private final GraphicOverlay<?> mOverlay;

        public Graphic(GraphicOverlay<?> overlay) {
            mOverlay = overlay;
        }

        /** Draws the graphic, in view coordinates, on the overlay's canvas. */
        public abstract void draw(Canvas canvas);

        /** Whether the point (x, y), in view coordinates relative to the overlay, is inside. */
        public abstract boolean contains(float x, float y);

        /** Scales a horizontal length from frame to view coordinates. */
        public float scaleX(float horizontal) {
            return horizontal * mOverlay.widthScale();
        }

        /** Scales a vertical length from frame to view coordinates. */
        public float scaleY(float vertical) {
            return vertical * mOverlay.heightScale();
        }

        /** Turns a frame x into a view x, mirrored for the front camera. */
        public float translateX(float x) {
            if (mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT) {
                // Mirrors within the view's width. For example, with a 1080-wide view and
                // scaleX(x) of 300, this returns 780.
                return mOverlay.getWidth() - scaleX(x);
            }
            return scaleX(x);
        }

        /** Turns a frame y into a view y. */
        public float translateY(float y) {
            return scaleY(y);
        }

        /** Asks the overlay to redraw. */
        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    /** Removes every graphic. */
    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        // postInvalidate may be called off the UI thread, so add and clear can come from detector
        // threads.
        postInvalidate();
    }

    /** Adds a graphic. */
    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Returns the first graphic containing the given point in screen coordinates (a touch event's
     * raw x and y), or null.
     */
    public T getGraphicAtLocation(float rawX, float rawY) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Subtracting the overlay's screen position turns raw touch coordinates into view
        // coordinates, which is what contains expects.
        float x = rawX - location[0];
        float y = rawY - location[1];
        synchronized (mLock) {
            for (T graphic : mGraphics) {
                // The search runs in adding order, so the earliest graphic wins where graphics
                // overlap.
                if (graphic.contains(x, y)) return graphic;
            }
        }
        return null;
    }

    /**
     * Sets the size of the (upright) frames the graphics come from and the camera facing, which
     * decide how frame coordinates become view coordinates.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    private float widthScale() {
        // Before setCameraInfo the width is 0, and a scale of 1 avoids dividing by it. For
        // example, a 1080-wide view over a 720-wide frame gives 1.5.
        return mPreviewWidth > 0 ? getWidth() / (float) mPreviewWidth : 1f;
    }

    private float heightScale() {
        return mPreviewHeight > 0 ? getHeight() / (float) mPreviewHeight : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            for (T graphic : mGraphics) {
                // Drawing holds the lock, so an add or clear from another thread waits until the
                // frame is drawn.
                graphic.draw(canvas);
            }
        }
    }
}
