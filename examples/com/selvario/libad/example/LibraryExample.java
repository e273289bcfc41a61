/*
 * Runs a sample app against the ad library in one test. AppActivity sets a listener, then
 * initializes the full banner, the video ad and a banner in onCreate. The listener chains the ads:
 * the first full banner list opens the full banner, and closing it opens the video ad. The test
 * then does Android's and the user's part in order. It sets the device id, builds the activity and
 * reports Wi-Fi by broadcast. It opens each MadAdActivity the library starts, hands the video a
 * prepared player and destroys the activity. Finally it prints the requests AdServer received.
 * until drives the main looper while replies come in.
 */
package com.selvario.libad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.selvario.libad.AdType;
import com.selvario.libad.ErrDesc;
import com.selvario.libad.MadAdActivity;
import com.selvario.libad.MadAdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * An app that uses the ad library as MadAdManager's javadoc shows, run under Robolectric against
 * the ad server stand-in. The runner does only what Android and the user would do: it joins a
 * Wi-Fi network, opens the activities that the library starts, prepares the video and presses
 * Back on the full banner. It prints the listener's callbacks and the requests the stand-in got.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * The one id passed to every init and to addBanner, so all requests name the same app.
     */
    static final String APP_ID = "demo-app";

    /** The app's activity. */
    public static class AppActivity extends Activity {
        /**
         * Makes showFullBanner run only for the first FULL_BANNER_P list; any later list would
         * otherwise open the screen again.
         */
        private boolean fullBannerShown = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));

            MadAdManager.setListener(new MadAdManager.MadEventListener() {
                public void onInit(AdType type) { print("onInit(" + type + ")"); }
                public void onFailToInit(ErrDesc err) { print("onFailToInit(" + err + ")"); }
                public void onShowAd(AdType type) { print("onShowAd(" + type + ")"); }
                public void onclickAd(AdType type) { print("onclickAd(" + type + ")"); }
                public void onFailToReceiveAd(ErrDesc err) { print("onFailToReceiveAd(" + err + ")"); }
                public void onCloseVideAd() { print("onCloseVideAd()"); }

                public void onReceiveAd(AdType type) {
                    print("onReceiveAd(" + type + ")");
                    if (type.equals(AdType.FULL_BANNER_P) && !fullBannerShown) {
                        fullBannerShown = true;
                        print("showFullBanner -> " + MadAdManager.showFullBanner(AppActivity.this));
                    }
                }

                public void onCloseFullBanner() {
                    print("onCloseFullBanner()");
                    // Showing the video here makes its screen the second start that run's open
                    // call waits for.
                    print("showVideoAd -> " + MadAdManager.showVideoAd(AppActivity.this));
                }
            });

            // The listener is set above, before these inits, so their callbacks can reach it.
            MadAdManager.initFullBanner(this, APP_ID, true);
            MadAdManager.initVideoAd(this, APP_ID, true);
            MadAdManager.addBanner(this, AdType.BANNER, APP_ID, true);
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Tells the library the app paused, after the platform's own onPause work.
            MadAdManager.onAppLifeCyclePause();
        }

        @Override
        protected void onDestroy() {
            // Runs before super.onDestroy; run waits for the resulting /App/Exit request after
            // destroying the activity.
            MadAdManager.onAppLifeCycleExit();
            super.onDestroy();
        }

        private static void print(String line) {
            System.out.println("app listener: " + line);
        }
    }

    @Test
    public void run() throws Exception {
        AdServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Android: the device's ANDROID_ID, which Robolectric's device lacks
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e12d4b867");
        // setup runs onCreate through onResume, so the inits happen before any Wi-Fi state is
        // reported below.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();

        // Android: the device joins a 72 Mbps Wi-Fi network
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo link = ShadowWifiInfo.newInstance();
        shadowOf(link).setLinkSpeed(72);
        shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(link);
        // Setting the shadows sends no notice; this broadcast makes the library's connectivity
        // receiver read the 72 Mbps link just set.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // Android opens the full banner; the user looks at it and presses Back
        MadAdActivity fullBanner = open(activity);
        // The first child of the screen's root is a ViewGroup whose children are the full banner's
        // pages.
        System.out.println("screen: full banner, " + ((ViewGroup) views(fullBanner).getChildAt(0)).getChildCount() + " pages laid out");
        // Closing the full banner leads to onCloseFullBanner, which calls showVideoAd, so open
        // below finds the video screen.
        fullBanner.onBackPressed();

        // Android opens the video ad and its media player prepares the video
        MadAdActivity videoAd = open(activity);
        VideoView video = (VideoView) views(videoAd).getChildAt(0);
        System.out.println("screen: video ad playing " + shadowOf(video).getVideoURIString());
        // Gives ShadowMediaPlayer a 30000 ms duration and no preparation delay for this URI; the
        // shadow knows nothing of the source otherwise.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shadowOf(video).getVideoURIString()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shadowOf(video).getVideoURIString());
        player.prepare();
        // Robolectric's VideoView prepares nothing itself, so its prepared listener is called by
        // hand with a player that is already prepared.
        shadowOf(video).getOnPreparedListener().onPrepared(player);

        // The user leaves the app
        controller.pause().stop().destroy();
        // The exit request arrives later, so it is awaited for up to ten seconds before the log is
        // read.
        until(() -> AdServer.received().toString().contains("/App/Exit"));
        System.out.println("the ad server stand-in received:");
        for (String request : AdServer.received()) {
            System.out.println("  " + request);
        }
    }

    private static MadAdActivity open(Activity activity) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        final Intent[] started = new Intent[1];
        // Each poll takes one intent off the queue and stops at the first non-null one. Each open
        // call therefore returns the next screen in start order.
        until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MadAdActivity.class, started[0]).setup().get();
    }

    private static ViewGroup views(Activity screen) {
        // The content view's first child is the root view the screen set.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Runs the UI thread until the condition holds, for ten seconds at most. */
    private static void until(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms give about ten seconds; when time runs out it returns without error,
        // so the caller's next step fails instead.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle runs whatever the final reply posted to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
