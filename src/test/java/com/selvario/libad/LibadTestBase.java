package com.selvario.libad;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * What the library's tests share: the ad server stand-in, a listener that records each callback,
 * the app's activity, the connectivity broadcast and a wait that runs the UI thread. The library
 * keeps its state in static fields, so each test class runs in a JVM of its own (pom.xml).
 */
abstract class LibadTestBase {
    /** The device's ANDROID_ID, which Robolectric's device lacks. */
    static final String ANDROID_ID = "5f3a9c0e12d4b867";
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    Application app;
    Activity host;

    @Before
    public void startServerAndListen() throws Exception {
        AdServer.start();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        host = Robolectric.buildActivity(Activity.class).setup().get();
        MadAdManager.setListener(new MadAdManager.MadEventListener() {
            public void onInit(AdType type) { events.add("onInit " + type); }
            public void onFailToInit(ErrDesc err) { events.add("onFailToInit " + err); }
            public void onReceiveAd(AdType type) { events.add("onReceiveAd " + type); }
            public void onShowAd(AdType type) { events.add("onShowAd " + type); }
            public void onclickAd(AdType type) { events.add("onclickAd " + type); }
            public void onFailToReceiveAd(ErrDesc err) { events.add("onFailToReceiveAd " + err); }
            public void onCloseFullBanner() { events.add("onCloseFullBanner"); }
            public void onCloseVideAd() { events.add("onCloseVideAd"); }
        });
    }

    /** Android's connectivity broadcast for a Wi-Fi link of this speed, or for no network (0). */
    void wifi(int mbps) {
        NetworkInfo network = mbps == 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        WifiInfo link = ShadowWifiInfo.newInstance();
        shadowOf(link).setLinkSpeed(mbps);
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(link);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds; the requests go on in the background. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** How many requests the stand-in received that start with this and hold each of the words. */
    static int received(String start, String... words) {
        int n = 0;
        for (String request : AdServer.received()) {
            boolean all = request.startsWith(start);
            for (String word : words) {
                all &= request.contains(word);
            }
            n += all ? 1 : 0;
        }
        return n;
    }

    int count(String event) {
        return Collections.frequency(new ArrayList<>(events), event);
    }

    /** The views that MadAdActivity builds, in the order it adds them. */
    static ViewGroup screenViews(Activity screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A finger's press and release at this point of the view. */
    static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
