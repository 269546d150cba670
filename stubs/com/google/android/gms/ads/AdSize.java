// Stand-in for Google Mobile Ads' AdSize (com.google.android.gms.ads.AdSize): only the BANNER
// constant (a 320 x 50 dp banner) that the screens pass to the stand-in AdView, which ignores it.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
