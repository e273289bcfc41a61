/*
 * Stand-in for MoPub (an ad service, not rebuilt here): no network serves a rewarded video here.
 */
package com.mopub.common;

public class MoPub {
    public static boolean hasRewardedVideo(String adUnitId) {
        return false;
    }
}
