// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads.AdRequest). It carries
// nothing: the stand-in AdView and InterstitialAd never load an ad with it.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
