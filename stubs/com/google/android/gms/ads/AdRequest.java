/*
 * A stand-in for the ads SDK, written for this project: it shows no ad and makes no network call.
 * A request that is never sent anywhere.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        /** Accepted and dropped, since no request is ever made. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
