/*
 * Checks the native ad overlay in a plain Robolectric activity set as UnityPlayer.currentActivity.
 * static_init builds a 300 by 280 ad. Idling the main looper lets the ad scale and place itself,
 * and show and hide attach and detach the overlay in the content view. Every position is computed
 * from the decor view's size, so the checks hold for whatever window Robolectric gives.
 */
package com.pelbevik.cheezefarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    @Test
    public void overlayIsPlacedShownOnceAndHidden() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        NativeAd.static_init();
        NativeAd ad = NativeAd.GetInstance();
        // The ad's unscaled size in pixels; the placement checks below use half its width (150)
        // and half its height (140).
        assertEquals(300, ad.adView.getAdSize().getWidthInPixels(game));
        assertEquals(280, ad.adView.getAdSize().getHeightInPixels(game));

        // The ad loads on the UI thread: it is scaled to 0.3515625 of the window's height and placed
        shadowOf(Looper.getMainLooper()).idle();
        View window = game.getWindow().getDecorView();
        // The scale makes the ad 0.3515625 of the window's height: at a height of 800, 281.25 /
        // 280 gives about 1.0045.
        assertEquals(window.getHeight() * 0.3515625f / 280, ad.adView.getScaleX(), 1e-6);
        assertEquals(ad.adView.getScaleX(), ad.adView.getScaleY(), 0);
        // Centred on the unscaled width: at a width of 480, 240 - 150 gives 90.
        assertEquals(window.getWidth() / 2 - 150, ad.adView.getX(), 0);
        // At a height of 800, (int)(564 + 140) is 704, so y is 96.
        assertEquals(window.getHeight() - (int) (window.getHeight() * 0.705 + 140), ad.adView.getY(), 0);
        // The second child is a strip pinned to the bottom, filled with 0x80000000, at least 8.75%
        // of the window's height tall (70 px at 800).
        assertEquals(2, ad.layout.getChildCount());
        RelativeLayout strip = (RelativeLayout) ad.layout.getChildAt(1);
        assertEquals(0x80000000, ((ColorDrawable) strip.getBackground()).getColor());
        assertEquals((int) (window.getHeight() * 0.0875f), strip.getMinimumHeight());
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) strip.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

        ViewGroup content = game.findViewById(android.R.id.content);
        int before = content.getChildCount();
        NativeAd.static_showNativeAd();
        // The repeated show must not add a second copy, so the count rises by one only.
        NativeAd.static_showNativeAd();
        assertEquals(before + 1, content.getChildCount());
        assertSame(content, ad.layout.getParent());
        NativeAd.static_hideNativeAd();
        assertNull(ad.layout.getParent());
        assertEquals(before, content.getChildCount());
    }
}
