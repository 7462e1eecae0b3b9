/*
 * A stand-in for the ads SDK, written for this project: it shows no ad and makes no network call.
 * A banner size in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private static final int BANNER_HEIGHT_DP = 50;

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    /** A plain 50 dp banner height, whatever the width. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(BANNER_HEIGHT_DP);
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
