/*
 * Stand-in for Twitter's TwitterAuthConfig (a sign-in service, not rebuilt here): no sign-in happens here.
 */
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
