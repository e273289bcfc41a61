/*
 * Walks one full banner list through its whole use: the list request and its logs, the image
 * cache, the pager screen, a tap that opens an ad's link, the close button and the back key. Each
 * step waits on callbacks and server requests that LibadTestBase records. Later steps rely on what
 * earlier ones leave behind, such as the next list fetched after a show.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullBannerTest extends LibadTestBase {

    @Test
    public void listIsCachedShownTappedAndClosed() throws Exception {
        assertTrue(MadAdManager.initFullBanner(host, "demo-app", true));
        wifi(72);
        await("the full banner list", () -> count("onReceiveAd " + AdType.FULL_BANNER_P) == 1);
        // The list is asked for once, with the ad type and the app id in the request body.
        assertEquals(1, received("POST /ad_req_1", "Popup_P", "demo-app"));
        await("the logs of the three ads", () -> received("POST /AD/Received") == 3);
        // The cache is keyed by the image's full URL, which AdServer builds from IMG_URL and the
        // file name in its data.
        assertEquals(0xffd32f2f, MadAdManager.getImageCache().get("https://ad-dist.example:8187/img/popup_p1.png").getPixel(0, 0));
        // The fourth ad's image can't be had, so that ad is left out
        assertEquals(1, received("GET /img/popup_p4.png"));
        assertEquals(4, received("POST /AD/Request"));

        assertEquals(ErrDesc.ERR_SUCCESS, MadAdManager.showFullBanner(host));
        // The intent is kept so that a fresh screen can be built from it at the end to test the
        // back key.
        Intent started = shadowOf(host).getNextStartedActivity();
        MadAdActivity screen = Robolectric.buildActivity(MadAdActivity.class, started).setup().get();
        ViewPager pager = (ViewPager) screenViews(screen).getChildAt(0);
        // Three pages for the three kept ads, and the pager opens on the middle one, index 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, count("onShowAd " + AdType.FULL_BANNER_P));

        // The middle page shows the second ad's image while the next list is prepared
        ImageView page = (ImageView) pager.findViewWithTag(1);
        assertEquals(0xff1976d2, ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(0, 0));
        // A tap is expected to open the ad's link as an ACTION_VIEW intent, report the click,
        // finish the screen and log the click under ad id P2.
        page.performClick();
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com/popup/2", link.getDataString());
        assertEquals(1, count("onclickAd " + AdType.FULL_BANNER_P));
        assertTrue(screen.isFinishing());
        await("the click log", () -> received("POST /AD/Click", "\"P2\"") == 1);

        // After a show the next list is fetched, so a second onReceiveAd must arrive before the
        // second show can succeed.
        await("the next list", () -> count("onReceiveAd " + AdType.FULL_BANNER_P) == 2);
        assertEquals(ErrDesc.ERR_SUCCESS, MadAdManager.showFullBanner(host));
        screen = Robolectric.buildActivity(MadAdActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The close button is the second view the screen adds, after the pager.
        View close = screenViews(screen).getChildAt(1);
        tap(close, 1, 1);
        assertEquals(1, count("onCloseFullBanner"));
        assertTrue(screen.isFinishing());

        // A screen rebuilt from the first intent shows that the back key, like the close button,
        // ends in onCloseFullBanner, which brings the count to 2.
        screen = Robolectric.buildActivity(MadAdActivity.class, started).setup().get();
        screen.onBackPressed();
        assertEquals(2, count("onCloseFullBanner"));
    }
}
