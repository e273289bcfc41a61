package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerReloadTest extends LibadTestBase {

    @Test
    public void bannersReloadAfterAFailureOrAnOutageAndLetGoOfTheirScreen() throws Exception {
        MadAdManager.initVideoAd(host, "demo-app", true);
        wifi(72);
        AdServer.stop();
        final MadBanner first;
        try {
            first = MadAdManager.addBanner(host, AdType.BANNER, "demo-app", true);
            await("the refused request", () -> count("onFailToReceiveAd " + ErrDesc.ERR_CONN_FAIL) == 1);
        } finally {
            AdServer.start();
        }
        // The failure is told on the request's own thread, so the time goes on while it is awaited
        await("the banner asked for again", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return first.getDrawable() != null;
        });

        // Both banners' ticks are dropped while the network is down, and both load when it is back
        final MadBanner second = MadAdManager.addBanner(host, AdType.LARGE_BANNER, "demo-app", true);
        await("the second banner", () -> second.getDrawable() != null);
        wifi(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        wifi(72);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("the second banner's reload", () -> received("POST /ad_req_1", "Banner_L") == 2);

        // A closed screen is no longer held by its banner's observer
        int observers = MadAdManager.NetworkChangeReceiver.getObservable().countObservers();
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        MadAdManager.addBanner(screen.get(), AdType.BANNER, "demo-app", true);
        screen.pause().stop().destroy();
        assertEquals(observers, MadAdManager.NetworkChangeReceiver.getObservable().countObservers());
    }
}
