// Stand-in for the Mobile Vision Text interface (com.google.android.gms.vision.text.Text): a piece
// of recognised text with its value, its bounding box in frame coordinates (the upright frame) and
// its parts (a TextBlock's parts are its Lines).
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

public interface Text {

    String getValue();

    Rect getBoundingBox();

    List<? extends Text> getComponents();
}
