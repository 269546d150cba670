package com.welrodor.mark6draw;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrodor.mark6draw.ui.camera.CameraSource;
import com.welrodor.mark6draw.ui.camera.CameraSourcePreview;
import com.welrodor.mark6draw.ui.camera.GraphicOverlay;
import com.welrodor.mark6draw.ui.camera.OcrDetectorProcessor;
import com.welrodor.mark6draw.ui.camera.OcrGraphic;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activity that detects text with the rear facing camera. During detection overlay
 * graphics are drawn for the detected text.
 */
public final class OcrCaptureActivity extends AppCompatActivity {

    public static final String TextBlockObject = "OCR_RESULT_STRING";
    public static final String RECEIVER_DATA_KEY = "NUMBER_OF_DETECTED_BET";
    public static final String ACTION = "com.welrodor.mark6draw.OCR_DETECTED";

    // Intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 9001;

    // Permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 24;

    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    private GraphicOverlay<OcrGraphic> mGraphicOverlay;

    private ScaleGestureDetector scaleGestureDetector = null;
    private GestureDetector gestureDetector = null;
    private SharedPreferences sp;
    private boolean already_requested = false;
    private String cameraPermission = "Denied";
    private AdView adView = null;
    private ocrDetectorReceiver ocrResultReceiver = null;
    private String detected_bets = "";
    private Handler finishActivityHandler = null;
    private TextView scanning_msg;

    /**
     * Returns the last bet string the receiver stored. Posted with a delay so the "scan ok"
     * message and vibration are seen before the activity closes.
     */
    private Runnable finishActivityRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent();
            intent.putExtra(TextBlockObject, detected_bets);
            setResult(RESULT_OK, intent);
            finish();
            // Clears any duplicate posting, since each matching broadcast can post this runnable
            // again.
            finishActivityHandler.removeCallbacks(finishActivityRunnable);
        }
    };

    /**
     * Initializes the UI.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.ocr_capture);

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<OcrGraphic>) findViewById(R.id.graphicOverlay);

        Toolbar toolbar = (Toolbar) findViewById(R.id.ocr_capture_toolbar);
        if (toolbar != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.setElevation(0);
            }
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) ab.setDisplayHomeAsUpEnabled(true);

        }

        adView = new AdView(this);
        if (adView != null) {
            final LinearLayout adLayout = (LinearLayout) findViewById(R.id.AdViewOcrCapture);
            adView.setAdUnitId(getResources().getString(R.string.ad_unit_id_std));
            adView.setAdSize(AdSize.BANNER);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adLayout.setVisibility(View.VISIBLE);
                }
            });
            adLayout.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        scanning_msg = (TextView) findViewById(R.id.scanning_msg);
        scanning_msg.setText(R.string.scan_recognising);
        scanning_msg.setShadowLayer(1.5f, -1, 1, ContextCompat.getColor(this, R.color.dark_textcolor_normal));
    }

    /**
     * Touch event for the entire screen. Here, either the scale or gesture detector inspects
     * the event based on the latest event.
     *
     * @param e MotionEvent to detect
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Both detectors are called before combining the results, so each sees every event. Using
        // || directly would skip the gesture detector whenever scaling consumed the event. Both
        // detectors are created in onStart, so touches are expected only after it.
        boolean scaleConsumed = scaleGestureDetector.onTouchEvent(e);
        boolean gestureConsumed = gestureDetector.onTouchEvent(e);
        return scaleConsumed || gestureConsumed || super.onTouchEvent(e);
    }

    /**
     * Creates the camera.  Note that this uses a higher resolution in comparison
     * to other detection examples to enable the text recognizer to detect small pieces of text.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource() {
        Context context = getApplicationContext();
        TextRecognizer textRecognizer = new TextRecognizer.Builder(context).build();
        // Recognition results reach this activity as broadcasts with ACTION, picked up by
        // ocrDetectorReceiver.
        textRecognizer.setProcessor(new OcrDetectorProcessor(OcrCaptureActivity.this, mGraphicOverlay));

        if (!textRecognizer.isOperational()) {
            // Note: The first time that an app using a Vision API is installed on a
            // device, GMS will download a native libraries to the device in order to do detection.
            // Usually this completes before the app is run for the first time.  But if that
            // download has not yet completed, then the above call will not detect any text,
            // barcodes, or faces.
            //
            // isOperational() can be used to check if the required native libraries are currently
            // available.  The detectors will automatically become operational once the library
            // downloads complete on device.
            String lowStorageError = getString(R.string.ocr_lib_error);

            // Check for low storage.  If there is low storage, there can be an error setting up
            // detection.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // A null receiver returns the current sticky low-storage broadcast without registering
            // anything. A non-null result means storage is low right now.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

            if (hasLowStorage) {
                lowStorageError = getString(R.string.low_mem_error);
            }
            AlertDialog error_dl = new AlertDialog.Builder(OcrCaptureActivity.this, R.style.DialogStyle).create();
            // Without a working recognizer the screen is useless, so the only button closes the
            // activity.
            new DialogUtil(OcrCaptureActivity.this).displayDialog(error_dl, ResourcesCompat.getDrawable(
                    getResources(), R.drawable.error_icon, null), getString(R.string.error), lowStorageError,
                    getString(R.string.cancel), null, new Runnable() {
                @Override
                public void run() {
                    OcrCaptureActivity.this.finish();
                }
            }, null);
        } else {
            // A high preview resolution helps small printed digits be recognised. The low frame
            // rate limits how often recognition runs.
            mCameraSource = new CameraSource.Builder(getApplicationContext(), textRecognizer)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1280, 1024)
                    .setRequestedFps(2.0f).setFlashMode(null).setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE).build();
        }
    }

    /**
     * Checks the camera permission and creates the camera.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // When the permission is already held, the camera source is built here, once, and started
        // by onResume, which runs after onStart; a return from the background restarts the same one.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            cameraPermission = "Allowed";
            if (mCameraSource == null) createCameraSource();
        } else {
            sp = getSharedPreferences("com.welrodor.mark6draw_preferences", Context.MODE_PRIVATE);
            already_requested = sp.getBoolean(getResources().getString(R.string.camera_permission_requested_key), false);

            // Asked before, and the system no longer offers a rationale, means the user refused
            // permanently. Another request would show nothing, so the activity closes.
            if (already_requested && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                cameraPermission = "Denied";
                finish();
            } else {
                final AlertDialog perm_dl = new AlertDialog.Builder(OcrCaptureActivity.this, R.style.DialogStyle).create();
                new DialogUtil(OcrCaptureActivity.this).displayDialog(perm_dl, ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_permission,
                        null), getString(R.string.camera_permission_dialog_title), getString(R.string.camera_permission_dialog_content),
                        getString(R.string.permission_continue), getString(R.string.permission_denied), new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(OcrCaptureActivity.this, new String[]{Manifest.permission.CAMERA},
                                RC_HANDLE_CAMERA_PERM);
                        // The flag is written only on the first request. It lets a later launch
                        // tell a permanent refusal apart from never having asked.
                        if (!already_requested) {
                            sp.edit().putBoolean(getResources().getString(R.string.camera_permission_requested_key), true).commit();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        cameraPermission = "Denied";
                        OcrCaptureActivity.this.finish();
                    }
                });
            }
        }

        // Created only once, because onStart runs again every time the activity returns from the
        // background.
        if (gestureDetector == null) gestureDetector = new GestureDetector(this, new CaptureGestureListener());
        if (scaleGestureDetector == null) scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, matching onPause, so no detection broadcasts are handled
        // off screen.
        if (ocrResultReceiver == null) {
            ocrResultReceiver = new ocrDetectorReceiver();
            registerReceiver(ocrResultReceiver, new IntentFilter(ACTION));
        }
        // If mCameraSource is still null, for example while the permission dialog is open, nothing
        // starts here.
        startCameraSource();

        if (adView != null) adView.resume();
    }

    @Override
    protected void onPause() {
        if (ocrResultReceiver != null) {
            unregisterReceiver(ocrResultReceiver);
            ocrResultReceiver = null;
        }
        if (mPreview != null) mPreview.stop();
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releasing the preview here frees the camera; onPause only stops it.
        if (mPreview != null) {
            mPreview.release();
        }
        if (finishActivityHandler != null) {
            finishActivityHandler.removeCallbacks(finishActivityRunnable);
        }

        // Logs whether camera access ended up "Allowed" or "Denied" each time the screen is
        // destroyed.
        Bundle logbundle = new Bundle();
        logbundle.putString("Camera_permission", cameraPermission);
        FirebaseAnalytics.getInstance(this).logEvent("A_Ocr_scan", logbundle);
        super.onDestroy();
    }

    /**
     * onTap returns the value of the text graphic at the tapped location as the
     * activity result and finishes the activity.
     *
     * @param rawX - the raw position of the tap
     * @param rawY - the raw position of the tap.
     * @return true if the tap was on a text graphic with text
     */
    private boolean onTap(float rawX, float rawY) {
        // Find tap point in preview frame coordinates.
        OcrGraphic graphic = mGraphicOverlay.getGraphicAtLocation(rawX, rawY);
        Text text = null;
        // A tap returns the tapped block's raw text instead of waiting for a bet pattern.
        if (graphic != null) {
            text = graphic.getText();
            if (text != null && text.getValue() != null) {
                Intent data = new Intent();
                data.putExtra(TextBlockObject, text.getValue());
                setResult(RESULT_OK, data);
                finish();
            }
        }
        // Reports true when a graphic with text was hit, even if its value was null and nothing
        // was returned.
        return text != null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array means the request was interrupted and is treated like a refusal.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraPermission = "Allowed";
            // Creates the source after the permission arrives. onResume will run again after the
            // dialog and start it.
            createCameraSource();
        } else {
            cameraPermission = "Denied";
            finish();
        }
    }

    /**
     * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
     * (e.g., because onResume was called before the camera source was created), this will be called
     * again when the camera source is created.
     */

    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());
        // The error dialog, shown for a status that has one, only informs the user; the code goes
        // on and still tries to start the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            if (dlg != null) dlg.show();
        }
        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                // On a start failure the source is dropped, so later resumes skip starting it.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Listens for scale gestures to zoom the camera.
     */

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Responds to scaling events for a gesture in progress.
         * Reported by pointer motion.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should consider this event
         * as handled. If an event was not handled, the detector
         * will continue to accumulate movement until an event is
         * handled. This can be useful if an application, for example,
         * only wants to update scaling factors if the change is
         * greater than 0.01.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        /**
         * Responds to the beginning of a scaling gesture. Reported by
         * new pointers going down.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         * @return Whether or not the detector should continue recognizing
         * this gesture. For example, if a gesture is beginning
         * with a focal point outside of a region where it makes
         * sense, onScaleBegin() may return false to ignore the
         * rest of the gesture.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Accepting every scale gesture is what makes onScaleEnd fire.
            return true;
        }

        /**
         * Responds to the end of a scale gesture. Reported by existing
         * pointers going up.
         * <p>
         * Once a scale has ended, {@link ScaleGestureDetector#getFocusX()}
         * and {@link ScaleGestureDetector#getFocusY()} will return focal point
         * of the pointers remaining on the screen.
         *
         * @param detector The detector reporting the event - use this to
         *                 retrieve extended info about event state.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Zoom is applied once per gesture, using the final scale factor, instead of on every
            // step. There is no camera source to zoom when the camera could not be made or started.
            if (mCameraSource != null) mCameraSource.doZoom(detector.getScaleFactor());
        }
    }

    private class CaptureGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Falls through to the default handling when the tap hit no text.
            return onTap(e.getRawX(), e.getRawY()) || super.onSingleTapConfirmed(e);
        }
    }

    private class ocrDetectorReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION)) {
                detected_bets = intent.getStringExtra(RECEIVER_DATA_KEY);
                Vibrator v = (Vibrator) OcrCaptureActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
                // This marker means more than one bet was seen. Only the message changes, and the
                // activity stays open for the user to choose by tapping.
                if (detected_bets.equals("MORE_THAN_1")) {
                    scanning_msg.setText("");
                    scanning_msg.setText(R.string.scan_finished);
                    if (v != null) v.vibrate(Util.OCR_VIBRATE_PATTERN, -1);
                } else {
                    // Three or more groups of one or two digits, each followed by "+". For example
                    // "3+15+27+" matches anywhere in the string, while "3+15+" does not.
                    Pattern p = Pattern.compile("(\\d{1,2}(\\+)){3,}");
                    Matcher m = p.matcher(detected_bets);
                    if (m.find()) {
                        scanning_msg.setText("");
                        scanning_msg.setText(R.string.scan_ok);
                        if (v != null) v.vibrate(Util.OCR_VIBRATE_PATTERN, -1);
                        finishActivityHandler = new Handler();
                        finishActivityHandler.postDelayed(finishActivityRunnable, 400);
                    }
                }
            }
        }
    }
}
