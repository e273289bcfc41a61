/*
 * Passes the application, not an activity, as the context for both inits and both shows, using the
 * LibadTestBase helpers. After a 72 Mbps Wi-Fi report and the full banner list, showFullBanner
 * starts MadAdActivity at once. The video ad screen starts only later, so it is awaited.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MadAdManager's javadoc has the app pass its application context to show the ads. */
@RunWith(RobolectricTestRunner.class)
public class AppContextTest extends LibadTestBase {

    @Test
    public void adsShownFromTheApplicationContextStart() throws Exception {
        MadAdManager.initFullBanner(app, "demo-app", true);
        MadAdManager.initVideoAd(app, "demo-app", true);
        wifi(72);
        await("the full banner list", () -> count("onReceiveAd " + AdType.FULL_BANNER_P) == 1);

        assertEquals(ErrDesc.ERR_SUCCESS, MadAdManager.showFullBanner(app));
        assertEquals(MadAdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ErrDesc.ERR_SUCCESS, MadAdManager.showVideoAd(app));
        Intent[] video = new Intent[1];
        await("the video ad screen", () -> (video[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(MadAdActivity.class.getName(), video[0].getComponent().getClassName());
    }
}
