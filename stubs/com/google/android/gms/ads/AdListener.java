// Stand-in for Google Mobile Ads' AdListener (com.google.android.gms.ads.AdListener): an abstract
// class with the one callback the screens override. The stand-in ad views never call it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
