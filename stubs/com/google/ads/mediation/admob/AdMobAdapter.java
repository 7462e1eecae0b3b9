/*
 * A stand-in for the ads SDK, written for this project: it shows no ad and makes no network call.
 * Empty: only its class is passed to AdRequest.Builder.addNetworkExtrasBundle.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
