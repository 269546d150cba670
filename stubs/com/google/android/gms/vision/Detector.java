// Stand-in for the Mobile Vision Detector (com.google.android.gms.vision.Detector). A subclass
// implements detect(Frame); receiveFrame runs it and hands the results, wrapped in Detections, to
// the Processor set with setProcessor. release tells the processor to release. isOperational is
// true unless a subclass says otherwise.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public synchronized void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    /** Detects on the frame, on the calling thread, and passes the results to the processor. */
    public synchronized void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (mProcessor != null) mProcessor.receiveDetections(new Detections<>(items));
    }

    public synchronized void release() {
        if (mProcessor != null) {
            mProcessor.release();
            mProcessor = null;
        }
    }

    public interface Processor<T> {

        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {

        private final SparseArray<T> mDetectedItems;

        public Detections(SparseArray<T> detectedItems) {
            mDetectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return mDetectedItems;
        }
    }
}
