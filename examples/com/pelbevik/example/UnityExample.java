/*
 * Drives the plug-in the way a Unity game would, in one test run, and prints what happens at each
 * step. The game's activity is set as UnityPlayer.currentActivity, then the native-ad and share
 * entry points are called by reflection through call. Each Share call must be followed by exactly
 * one share, because share takes the next intent the game activity was asked to start. Messages to
 * Unity are read from Robolectric's log under the "UnityPlayer" tag, and sent remembers how many
 * were already printed, so each share prints only its own.
 */
package com.pelbevik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.pelbevik.utils.UnityWrapperActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Unity's part and no more, under Robolectric: the game's activity becomes
 * UnityPlayer.currentActivity, the plug-in's static methods are called by name as Unity's Java
 * bridge calls them, and Android opens the share screen and hands it the share's result. It prints
 * the overlay's state and what reaches UnityPlayer.UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private Activity game;
    /**
     * Index of the first "UnityPlayer" log entry not yet printed; it only grows, since nothing
     * here clears the log.
     */
    private int sent = 0;

    @Test
    public void run() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before any plug-in call, so every call below sees the game's activity.
        UnityPlayer.currentActivity = game;

        call("com.pelbevik.cheezefarm.NativeAd", "static_init");
        // Drains the main looper so the work static_init left on the UI thread has run before the
        // overlay is shown; NativeAdTest shows the ad is loaded and placed there.
        shadowOf(Looper.getMainLooper()).idle();
        call("com.pelbevik.cheezefarm.NativeAd", "static_showNativeAd");
        // A second show is harmless: NativeAdTest asserts the content view still gains only one
        // child, so printOverlay reports a single overlay.
        call("com.pelbevik.cheezefarm.NativeAd", "static_showNativeAd");
        printOverlay();
        call("com.pelbevik.cheezefarm.NativeAd", "static_hideNativeAd");
        printOverlay();

        // A 64 by 64 bitmap, PNG-encoded and then Base64-encoded without line breaks, gives the
        // texture string a Unity script would pass.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String texture = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);

        call("com.pelbevik.utils.UnityWrapper", "ShareToTwitter", texture, "#cheezefarm");
        // Twitter gets RESULT_OK and Facebook below gets RESULT_CANCELED, so the printout shows
        // both callbacks; UnityWrapperTest expects SUCCESS and then FAIL for them.
        share("Twitter", Activity.RESULT_OK);
        call("com.pelbevik.utils.UnityWrapper", "ShareToFacebook", texture);
        share("Facebook", Activity.RESULT_CANCELED);
        call("com.pelbevik.utils.UnityWrapper", "ShareToInstagram", texture);
        share("Instagram", Activity.RESULT_OK);

        System.out.println("HasRewardedVideo -> " + call("com.pelbevik.utils.UnityWrapper", "HasRewardedVideo", "rewarded-unit"));
    }

    /** Android opens the share screen and, where it waits for one, hands it the share's result. */
    private void share(String to, int result) {
        // Builds the share screen from the intent the last Share call asked the game activity to
        // start; getNextStartedActivity removes it from the queue, and with no prior Share call it
        // returns null.
        UnityWrapperActivity screen = Robolectric.buildActivity(UnityWrapperActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Robolectric records a plain startActivity with request code -1, so a non-negative code
        // means the screen waits for a result; the Instagram chooser does not, and its target app
        // is the intent inside EXTRA_INTENT.
        boolean waitsForResult = started.requestCode >= 0;
        Intent shareApp = waitsForResult ? started.intent : (Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share to " + to + ": " + shareApp.getAction() + " to " + shareApp.getPackage());
        if (waitsForResult) {
            // receiveResult delivers the result to the screen's onActivityResult; only then does
            // the Twitter or Facebook callback reach the log.
            shadowOf(screen).receiveResult(started.intent, result, null);
        }
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnityPlayer");
        // Prints only the entries logged since the previous share and moves sent past them.
        for (; sent < messages.size(); sent++) {
            System.out.println("  to Unity: " + messages.get(sent).msg);
        }
    }

    /**
     * Reads the singleton's private layout and adView fields; the overlay counts as shown while
     * layout has a parent, which NativeAdTest shows is the activity's content view.
     */
    private void printOverlay() throws Exception {
        Object nativeAd = call("com.pelbevik.cheezefarm.NativeAd", "GetInstance");
        View layout = (View) field(nativeAd, "layout");
        View ad = (View) field(nativeAd, "adView");
        System.out.println("native ad overlay: " + (layout.getParent() != null ? "shown" : "hidden")
                + ", ad scaled by " + ad.getScaleX() + " at (" + ad.getX() + ", " + ad.getY() + ")");
    }

    /** What Unity's AndroidJavaClass.CallStatic does: finds the static method by name, whatever its access. */
    private static Object call(String className, String name, Object... args) throws Exception {
        // Matches on name and argument count only, taking the first match in getDeclaredMethods
        // order, which is unspecified. Overloads with the same count could therefore pick either
        // one. Arguments are passed as given, so ShareToTwitter needs two Strings.
        for (Method method : Class.forName(className).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // A null receiver works only for static methods; an instance method would throw
                // NullPointerException.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses, and throws
        // NoSuchFieldException if the name is absent.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
