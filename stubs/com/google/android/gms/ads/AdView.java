// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), which is not on
// Maven Central. It is a plain View that never receives an ad: loadAd does nothing and the
// AdListener is never called, so the ad containers the screens keep hidden until onAdLoaded stay
// hidden. Like a banner with no ad, it measures 0 x 0.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /** No ad is ever fetched, so the listener is never told of one. */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * Does nothing here; the real banner pauses its ad processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mAdListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
