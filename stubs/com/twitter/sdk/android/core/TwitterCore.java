/*
 * Stand-in for Twitter's TwitterCore kit (a sign-in service, not rebuilt here).
 */
package com.twitter.sdk.android.core;

public class TwitterCore {
    public TwitterCore(TwitterAuthConfig authConfig) {
    }
}
