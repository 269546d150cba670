/*
 * Runs the bet-slip scan from end to end. The main screen's scan button starts OcrCaptureActivity
 * for a result, and the test builds that activity, fires the preview surface's creation callbacks,
 * and feeds NV21 frames with rendered bet lines into the camera's preview callback. Feeding
 * continues until the activity finishes or shows a given message. The result extra is then checked
 * and, in one test, handed back to main, which must open the input-bet grid with the scanned
 * numbers as legs. Native graphics mode makes Bitmap and Canvas draw real pixels for recognition,
 * and the camera source and camera are reached through private fields by reflection.
 */
package com.welrodor.mark6draw;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.welrodor.mark6draw.ui.camera.CameraSource;
import com.welrodor.mark6draw.ui.camera.CameraSourcePreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 and 12: scanning a bet slip from the main screen fills the input-bet grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrCaptureTest {

    /** A scanned bet line comes back as the result and opens the input-bet grid with it as legs. */
    @Test
    public void scannedBetFillsInputBetGrid() throws Exception {
        // Granted up front so the activity can open the camera without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Mark6DrawActivity main = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
        ShadowActivity.IntentForResult scan = startScan(main);
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class, scan.intent).setup().get();
        // The frame shows spaces around the plus signs; the returned extra has none.
        scanUntil(ocr, "3 + 15 + 27 + 33 + 41 + 48", null);
        assertTrue("scan never finished", ocr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ocr).getResultCode());
        Intent result = shadowOf(ocr).getResultIntent();
        assertEquals("3+15+27+33+41+48", result.getStringExtra(OcrCaptureActivity.TextBlockObject));

        // Hands the scan back to main as the system would; main must then start the input-bet
        // grid.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, result);
        Intent input = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupSettingDialogActivity.class.getName(), input.getComponent().getClassName());
        assertEquals(main.getString(R.string.input_bet), input.getStringExtra(Util.GROUP_BALLS_DIALOG_TITLE));
        // One slot per number plus one: ball n sits at index n - 1, so 48 marks index 47, and the
        // last slot stays 0.
        int[] expected = new int[Util.TOTAL_NUMBERS + 1];
        for (int n : new int[]{3, 15, 27, 33, 41, 48}) expected[n - 1] = Util.STATE_BALL_LEG_SELECTED;
        assertArrayEquals(expected, input.getIntArrayExtra(Util.GROUP_BALLS_DIALOG_PARAM1));
        // Building the grid from the intent shows that it accepts the prefilled selection without
        // closing.
        GroupSettingDialogActivity grid = Robolectric.buildActivity(GroupSettingDialogActivity.class, input).setup().get();
        assertFalse("input-bet grid closed", grid.isFinishing());
    }

    /** Two bet lines: the screen stays and asks for a tap; the tapped line is returned. */
    @Test
    public void twoBetLinesReturnTheTappedOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Mark6DrawActivity main = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class, startScan(main).intent).setup().get();
        TextView msg = ocr.findViewById(R.id.scanning_msg);
        String finished = ocr.getString(R.string.scan_finished);
        // With two lines in one frame the activity stops at the finished message and waits;
        // lineCentre is the second line's centre.
        float[] lineCentre = scanUntil(ocr, "3 + 15 + 27 + 33 + 41 + 48\n5 + 9 + 22 + 30 + 38 + 49", finished);
        assertEquals(finished, msg.getText().toString());
        assertFalse(ocr.isFinishing());

        View overlay = ocr.findViewById(R.id.graphicOverlay);
        int[] at = new int[2];
        overlay.getLocationOnScreen(at);
        // Fractions become screen coordinates by scaling with the overlay's size and adding its
        // screen origin; for example, 0.5 of a 480-pixel-wide overlay at x 0 gives 240.
        float x = at[0] + lineCentre[0] * overlay.getWidth();
        float y = at[1] + lineCentre[1] * overlay.getHeight();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap; the second of idling lets the
        // touch handling and finish run.
        ocr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        ocr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("tap returned nothing", ocr.isFinishing());
        // Whitespace is stripped, so only the digits and plus signs are compared.
        assertEquals("5+9+22+30+38+49", shadowOf(ocr).getResultIntent()
                .getStringExtra(OcrCaptureActivity.TextBlockObject).replaceAll("\\s+", ""));
    }

    /** Back from the background, the screen restarts its one camera source and still scans. */
    @Test
    public void returnFromBackgroundRestartsTheSameCameraSource() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Mark6DrawActivity main = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
        ActivityController<OcrCaptureActivity> c = Robolectric.buildActivity(OcrCaptureActivity.class, startScan(main).intent).setup();
        // Kept so the test can show later that the resume reuses this same object.
        CameraSource source = ReflectionHelpers.getField(c.get(), "mCameraSource");
        // Takes the activity to the background and back in lifecycle order.
        c.pause().stop().restart().start().resume();
        assertSame(source, ReflectionHelpers.getField(c.get(), "mCameraSource"));
        // Scanning again after the restart checks that the reused source still delivers frames.
        scanUntil(c.get(), "3 + 15 + 27 + 33 + 41 + 48", null);
        assertEquals("3+15+27+33+41+48", shadowOf(c.get()).getResultIntent().getStringExtra(OcrCaptureActivity.TextBlockObject));
    }

    /** Asked before and refused for good: the scan screen closes at once. */
    @Test
    public void permissionRefusedForGoodFinishes() {
        // Marks the permission as already asked without granting it, which is the refused-for-good
        // case.
        Context app = RuntimeEnvironment.getApplication();
        // The default preferences file for the package.
        app.getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.camera_permission_requested_key), true).commit();
        Mark6DrawActivity main = Robolectric.buildActivity(Mark6DrawActivity.class).setup().get();
        OcrCaptureActivity ocr = Robolectric.buildActivity(OcrCaptureActivity.class, startScan(main).intent).setup().get();
        assertTrue(ocr.isFinishing());
    }

    private static ShadowActivity.IntentForResult startScan(Mark6DrawActivity main) {
        // The scan button must start OcrCaptureActivity for a result; the recorded intent is
        // returned so the test can build that activity.
        main.findViewById(R.id.main_scan_bet).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OcrCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        return scan;
    }

    /**
     * Starts the preview's surface, then feeds frames of the text lines about once a second until
     * the screen finishes or shows untilMsg (at most 30 s). Returns the last line's centre as
     * fractions of the frame.
     */
    private static float[] scanUntil(OcrCaptureActivity ocr, String lines, String untilMsg) throws Exception {
        // The preview's first child is the SurfaceView the camera source draws on.
        SurfaceView sv = (SurfaceView) ((CameraSourcePreview) ocr.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
        // Robolectric never creates the surface, so the callbacks are called by hand to let the
        // preview start the camera.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        CameraSource source = ReflectionHelpers.getField(ocr, "mCameraSource");
        Camera camera = ReflectionHelpers.getField(source, "mCamera");
        // Frames are drawn at the camera's own preview size.
        int w = source.getPreviewSize().width;
        int h = source.getPreviewSize().height;
        float[] lastCentre = new float[2];
        // Built once; the loop sends the same image each time.
        byte[] frame = nv21Frame(lines.split("\n"), w, h, lastCentre);
        TextView msg = ocr.findViewById(R.id.scanning_msg);
        long deadline = System.currentTimeMillis() + 30000;
        // Stops at whichever comes first: the activity finishing, the message equalling untilMsg
        // (never when it is null, since the text string is never null), or 30 s passing. Callers
        // assert the outcome afterwards.
        while (!ocr.isFinishing() && !msg.getText().toString().equals(untilMsg)
                && System.currentTimeMillis() < deadline) {
            // Each call gets a fresh copy, so nothing done to one buffer alters the next frame.
            shadowOf(camera).invokePreviewCallback(frame.clone());
            // Real time lets the background detection run; then half a second of main-looper time
            // runs whatever it posted.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return lastCentre;
    }

    /** An NV21 frame of black monospace text on white: the grey plane, then neutral chroma. */
    private static byte[] nv21Frame(String[] lines, int w, int h, float[] lastCentre) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        // Starts at 36 and drops by 2 until the first line fits in 90 % of the width; only the
        // first line is measured.
        paint.setTextSize(36);
        while (paint.measureText(lines[0]) > w * 0.9f) paint.setTextSize(paint.getTextSize() - 2);
        for (int i = 0; i < lines.length; i++) {
            // Lines are spaced evenly: two lines in a 480-pixel-high frame get baselines at 160
            // and 320.
            float baseline = h * (i + 1) / (lines.length + 1f);
            float width = paint.measureText(lines[i]);
            canvas.drawText(lines[i], (w - width) / 2, baseline, paint);
            // Overwritten on each pass, so only the last line's centre survives; y sits 0.35 of
            // the text size above the baseline, e.g. (320 - 12.6) / 480 ≈ 0.64 at size 36.
            lastCentre[0] = 0.5f;
            lastCentre[1] = (baseline - paint.getTextSize() * 0.35f) / h;
        }
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // NV21 is a full-size luma plane followed by interleaved V and U at quarter resolution,
        // together half the luma size.
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int p = pixels[i];
            // Luma with the 0.299, 0.587 and 0.114 weights in integer thousandths: white gives
            // 255, black 0, and the byte cast keeps the low eight bits.
            nv21[i] = (byte) ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000);
        }
        // 128 is zero chroma, so the frame decodes as grey.
        for (int i = w * h; i < nv21.length; i++) nv21[i] = (byte) 128;
        return nv21;
    }
}
