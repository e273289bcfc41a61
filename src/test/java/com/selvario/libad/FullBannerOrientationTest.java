/*
 * With the device in landscape, checks that initialising the full banner and reporting a fast
 * Wi-Fi link fetches the landscape list, and that showing it starts MadAdActivity with the
 * landscape ad and logs ad L1's impression.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The device is held in landscape, where the landscape ads are built. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class FullBannerOrientationTest extends LibadTestBase {

    @Test
    public void onlyLandscapeAdIsShownAndLogged() throws Exception {
        assertTrue(MadAdManager.initFullBanner(host, "demo-app", false));
        // 72 Mbps is well above the 10 Mbps that NetworkConditionTest finds to be the first good
        // speed, so the list request goes out.
        wifi(72);
        await("the landscape list", () -> count("onReceiveAd " + AdType.FULL_BANNER_L) == 1);
        assertEquals(ErrDesc.ERR_SUCCESS, MadAdManager.showFullBanner(host));
        // Setting up an activity from the started intent is where onShowAd is expected to fire.
        Robolectric.buildActivity(MadAdActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        assertEquals(1, count("onShowAd " + AdType.FULL_BANNER_L));
        await("the impression log", () -> received("POST /AD/Impressed", "\"L1\"") == 1);
    }
}
