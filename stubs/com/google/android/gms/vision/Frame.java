// Stand-in for the Mobile Vision Frame (com.google.android.gms.vision.Frame): an image handed to a
// Detector. It holds camera preview bytes (e.g. NV21) with their width, height, format and the
// rotation (ROTATION_0..ROTATION_270, quarter turns clockwise) that makes the image upright.
// getGrayscaleImageData returns those bytes; for NV21 the first width*height are the grey (Y) plane.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final Metadata mMetadata = new Metadata();
    private ByteBuffer mData;

    private Frame() {
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public ByteBuffer getGrayscaleImageData() {
        return mData;
    }

    public static class Metadata {

        private int mWidth;
        private int mHeight;
        private int mFormat;
        private int mRotation;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getFormat() {
            return mFormat;
        }

        public int getRotation() {
            return mRotation;
        }
    }

    public static class Builder {

        private final Frame mFrame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            if (data == null || width <= 0 || height <= 0 || data.capacity() < width * height) {
                throw new IllegalArgumentException("Invalid image data " + width + "x" + height);
            }
            mFrame.mData = data;
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            mFrame.mMetadata.mFormat = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            mFrame.mMetadata.mRotation = rotation;
            return this;
        }

        public Frame build() {
            if (mFrame.mData == null) throw new IllegalStateException("Missing image data");
            return mFrame;
        }
    }
}
