/*
 * Stand-in for AdMob's AdListener (an ad service, not rebuilt here): only what the plug-in uses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
