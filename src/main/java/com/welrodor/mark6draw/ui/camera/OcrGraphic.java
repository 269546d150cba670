package com.welrodor.mark6draw.ui.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.google.android.gms.vision.text.Text;

/**
 * Graphic instance for rendering a recognized text line's position, size, and value within an
 * associated graphic overlay view.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {

    private int mId;

    private static final int TEXT_COLOR = Color.WHITE;

    private static Paint sRectPaint;
    private static Paint sTextPaint;
    private final Text mText;

	OcrGraphic(GraphicOverlay overlay, Text text) {
        super(overlay);

		mText = text;

		// The paints are static and are created by the first graphic only. All instances share
		// them.
		if (sRectPaint == null) {
            sRectPaint = new Paint();
            sRectPaint.setColor(TEXT_COLOR);
            sRectPaint.setStyle(Paint.Style.STROKE);
            sRectPaint.setStrokeWidth(4.0f);
        }

        if (sTextPaint == null) {
            sTextPaint = new Paint();
            sTextPaint.setColor(TEXT_COLOR);
            sTextPaint.setTextSize(54.0f);
        }
        // Redraw the overlay, as this graphic has been added.
        postInvalidate();
	}

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public Text getText() {
        return mText;
    }

	/**
	 * Checks whether a point is within the bounding box of this graphic.
	 * The provided point should be relative to this graphic's containing overlay.
	 * @param x An x parameter in the relative context of the canvas.
	 * @param y A y parameter in the relative context of the canvas.
	 * @return True if the provided point is contained within this graphic's bounding box.
	 */
	@Override
	public boolean contains(float x, float y) {
		if (mText == null) {
            return false;
        }
        RectF rect = new RectF(mText.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        // The inequalities are strict, so a point exactly on an edge is outside.
        return (rect.left < x && rect.right > x && rect.top < y && rect.bottom > y);}

	/**
	 * Draws the bounding box and the value without slashes, centered in the box, on the supplied canvas.
	 */
	@Override
	public void draw(Canvas canvas) {
		if (mText == null) {
            return;
        }

        // Draws the bounding box around the text.
        RectF rect = new RectF(mText.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, sRectPaint);

        // The size is set on the shared paint on every draw, before measuring. A 100 px tall box
        // gives 80 px text.
        sTextPaint.setTextSize(0.8f * rect.height());
        String text = mText.getValue();
        // Only slashes are removed here. Whitespace is kept, unlike in the processor's comparison
        // strings.
        if(text.contains("/")) {
            text = text.replaceAll("\\/", "");
        }
        Rect result_r = new Rect();
        sTextPaint.getTextBounds(text, 0, text.length(), result_r);

        float w2 = rect.width() / (float) 2;
        float wt = result_r.width() / (float) 2;
        float h2 = rect.height() / (float)2;
        float ht = result_r.height() / (float) 2;
        // The text is centred horizontally in the box. The baseline sits half the text bounds
        // below the box centre. For a box with bottom 300 and height 100, and text 40 high, the
        // baseline is 300 - 50 + 20 = 270.
        canvas.drawText(text, rect.left + w2-wt, rect.bottom - h2 + ht, sTextPaint);
	}
}
