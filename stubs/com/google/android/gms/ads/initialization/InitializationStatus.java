/*
 * A stand-in for the ads SDK, written for this project: it shows no ad and makes no network call.
 * The status handed to OnInitializationCompleteListener; it carries nothing.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
