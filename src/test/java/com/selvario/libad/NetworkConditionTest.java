/*
 * Follows MadAdManager's network condition through connectivity broadcasts and checks how it gates
 * ad display. Before init, both shows report ERR_BEFORE_INIT. After init, the condition stays bad
 * until a broadcast reports a fast enough Wi-Fi link, and only then is the full banner list
 * requested.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkConditionTest extends LibadTestBase {

    @Test
    public void conditionFollowsTheLinkAndGatesTheAds() throws Exception {
        assertEquals(ErrDesc.ERR_BEFORE_INIT, MadAdManager.showFullBanner(host));
        assertEquals(ErrDesc.ERR_BEFORE_INIT, MadAdManager.showVideoAd(host));

        // Until a broadcast says otherwise the network counts as bad: nothing is requested
        MadAdManager.initFullBanner(host, "demo-app", true);
        MadAdManager.initVideoAd(host, "demo-app", true);
        assertEquals(MadAdManager.NET_COND_BAD, MadAdManager.getNetCondition());
        // With no list fetched, the full banner reports missing images, while the video ad reports
        // the bad network.
        assertEquals(ErrDesc.ERR_NOT_PREPARED_IMAGES, MadAdManager.showFullBanner(host));
        assertEquals(ErrDesc.ERR_NET_STATUS_BAD, MadAdManager.showVideoAd(host));

        // 9 Mbps still counts as bad and 10 as good, so the limit lies between them.
        wifi(9);
        assertEquals(MadAdManager.NET_COND_BAD, MadAdManager.getNetCondition());
        wifi(10);
        assertEquals(MadAdManager.NET_COND_GOOD, MadAdManager.getNetCondition());
        await("the list asked for when the network turned good", () -> count("onReceiveAd " + AdType.FULL_BANNER_P) == 1);
        assertEquals(1, received("POST /ad_req_1", "Popup_P"));

        // With no active network the condition turns bad again, and the full banner now reports
        // the bad network even though a list is held.
        wifi(0);
        assertEquals(MadAdManager.NET_COND_BAD, MadAdManager.getNetCondition());
        assertEquals(ErrDesc.ERR_NET_STATUS_BAD, MadAdManager.showFullBanner(host));
    }
}
