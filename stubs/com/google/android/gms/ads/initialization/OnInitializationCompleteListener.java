/*
 * A stand-in for the ads SDK, written for this project: it shows no ad and makes no network call.
 * Called back by MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
