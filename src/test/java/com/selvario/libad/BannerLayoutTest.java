package com.selvario.libad;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerLayoutTest extends LibadTestBase {

    @Test
    public void layoutBannerLoadsItsTypeAndSwitchesType() throws Exception {
        host.setContentView(app.getResources().getIdentifier("banner_layout", "layout", app.getPackageName()));
        final MadBanner banner = (MadBanner) ((ViewGroup) screenViews(host)).getChildAt(0);
        assertEquals(AdType.LARGE_BANNER, banner.getAdType());
        await("the large banner", () -> count("onShowAd " + AdType.LARGE_BANNER) == 1);
        assertEquals(1, received("POST /ad_req_1", "Banner_L", "demo-app"));

        assertEquals(ErrDesc.ERR_SUCCESS, banner.setAdType(AdType.SMART_BANNER));
        await("the smart banner", () -> count("onShowAd " + AdType.SMART_BANNER) == 1);
        assertEquals(1, received("POST /ad_req_1", "Banner_S_"));
    }
}
