/*
 * Stand-in for Fabric (Twitter's kit loader, a sign-in service, not rebuilt here): starting the
 * kits does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
