package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannerLayoutTest extends LibadTestBase {

    @Test
    public void layoutBannerLoadsItsTypeAndSwitchesType() throws Exception {
        // The layout is looked up by name at runtime, and its MadBanner becomes the first child of
        // host's screen.
        host.setContentView(app.getResources().getIdentifier("banner_layout", "layout", app.getPackageName()));
        final MadBanner banner = (MadBanner) ((ViewGroup) screenViews(host)).getChildAt(0);
        // The banner's type comes from the layout, and its first request names Banner_L and the
        // app id.
        assertEquals(AdType.LARGE_BANNER, banner.getAdType());
        await("the large banner", () -> count("onShowAd " + AdType.LARGE_BANNER) == 1);
        assertEquals(1, received("POST /ad_req_1", "Banner_L", "demo-app"));
        // Another layout pass keeps the banner's size
        int width = banner.getWidth();
        banner.requestLayout();
        // Runs the relayout and anything it posted within 100 ms before the width is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(width, banner.getWidth());

        // Switching the type makes one new request naming Banner_S_ and shows the new type.
        assertEquals(ErrDesc.ERR_SUCCESS, banner.setAdType(AdType.SMART_BANNER));
        await("the smart banner", () -> count("onShowAd " + AdType.SMART_BANNER) == 1);
        assertEquals(1, received("POST /ad_req_1", "Banner_S_"));
    }
}
