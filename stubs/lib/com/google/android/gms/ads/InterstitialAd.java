// Stand-in for Google Mobile Ads' interstitial: loads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    /**
     * This stub loads nothing even without an ad unit ID, whereas the real InterstitialAd throws
     * in that case.
     */
    public void loadAd(AdRequest request) {
    }
}
