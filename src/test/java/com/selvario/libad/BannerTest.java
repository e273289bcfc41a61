/*
 * Follows one banner added to host. It loads its image after one Banner_N request and reports
 * onInit and onShowAd once. Once Wi-Fi is reported it reloads, and a tap opens the ad's link and
 * sends a click log. After ten more seconds it reloads again, and setBannerVisibility toggles it
 * between INVISIBLE and VISIBLE.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends LibadTestBase {

    @Test
    public void addedBannerShowsOpensReloadsAndHides() throws Exception {
        final MadBanner banner = MadAdManager.addBanner(host, AdType.BANNER, "demo-app", true);
        await("the banner image", () -> banner.getDrawable() != null);
        assertEquals(0xff0097a7, ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(0, 0));
        assertEquals(1, received("POST /ad_req_1", "Banner_N"));
        assertEquals(1, count("onInit " + AdType.BANNER));
        assertEquals(1, count("onShowAd " + AdType.BANNER));

        // A good network lets the banner open its link and reload
        wifi(72);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The Wi-Fi report alone brings a second onShowAd, before any interval has passed.
        await("the reload that the network asks for", () -> count("onShowAd " + AdType.BANNER) == 2);
        tap(banner, 10, 10);
        // The tap starts an activity for the ad's link on host.
        Intent link = shadowOf(host).getNextStartedActivity();
        assertEquals("https://www.example.com/banner/n", link.getDataString());
        assertEquals(1, count("onclickAd " + AdType.BANNER));
        await("the click log", () -> received("POST /AD/Click", "\"BN\"") == 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Three Banner_N requests in all: the first load, the one after Wi-Fi, and the one after
        // ten idle seconds.
        await("the reload after the ad's interval", () -> received("POST /ad_req_1", "Banner_N") == 3);

        MadAdManager.setBannerVisibility(host, banner, false);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        MadAdManager.setBannerVisibility(host, banner, true);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
