// Stand-in for the Mobile Vision TextBlock (com.google.android.gms.vision.text.TextBlock): one
// block of recognised text (a tesseract block), made of its Lines in reading order. The value is
// the lines joined by "\n", the box is the union of the lines' boxes.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.Collections;
import java.util.List;

public class TextBlock implements Text {

    private final List<Line> mLines;

    TextBlock(List<Line> lines) {
        mLines = Collections.unmodifiableList(lines);
    }

    @Override
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        for (Line line : mLines) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(line.getValue());
        }
        return sb.toString();
    }

    @Override
    public Rect getBoundingBox() {
        Rect box = new Rect();
        for (Line line : mLines) box.union(line.getBoundingBox());
        return box;
    }

    @Override
    public List<Line> getComponents() {
        return mLines;
    }
}
