/*
 * A stand-in for the ads SDK, written for this project: it shows no ad and makes no network call.
 * An empty view that only keeps the banner's height, so the layout around it stays the same.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Uses the size's height in dp as the view's minimum height. */
    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumHeight(Math.round(adSize.getHeight() * density));
    }

    /** Does nothing: no ad is loaded. */
    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
