// Stand-in for Google's Mobile Ads SDK, which no registry here serves: a banner place that never
// loads an ad and shows only its own background.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the request; the real AdView fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
