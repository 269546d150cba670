// Stand-in for the Mobile Vision Line (com.google.android.gms.vision.text.Line): one line of
// recognised text, built by the stand-in TextRecognizer from tesseract's words on that line. The
// value is the words joined by a space, the box is the union of the words' boxes. Words are not
// kept as separate parts, so getComponents is empty.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

public class Line implements Text {

    private final String mValue;
    private final Rect mBoundingBox;

    Line(String value, Rect boundingBox) {
        mValue = value;
        mBoundingBox = boundingBox;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    @Override
    public Rect getBoundingBox() {
        return new Rect(mBoundingBox);
    }

    @Override
    public List<Text> getComponents() {
        return Collections.emptyList();
    }
}
