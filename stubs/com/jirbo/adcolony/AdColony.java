/*
 * Stand-in for AdColony (an ad service, not rebuilt here): configuring it does nothing.
 */
package com.jirbo.adcolony;

import android.app.Activity;

public class AdColony {
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
    }
}
