/*
 * Stand-in for the ad service's banner view, so the app builds and runs here. It shows no ads:
 * it is a plain view that a layout can hold, and loadAd only takes the request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real AdView loads and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
