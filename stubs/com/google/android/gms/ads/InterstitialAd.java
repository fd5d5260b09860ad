// Stand-in for Google's Mobile Ads SDK, which no registry here serves: no ad ever loads, so
// isLoaded() is always false and nothing is shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored here; the real class keeps the unit id.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
