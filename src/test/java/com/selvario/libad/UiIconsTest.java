/*
 * Checks the three UI icons the library uses. Each is stored once in the app's uiImages folder and
 * is fetched only once, even though both ad types are initialised. The icons are then drawn by the
 * full banner's close button and the video ad's sound button. Native graphics mode lets pixel
 * render a view into a bitmap and read back real colours.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiIconsTest extends LibadTestBase {

    /** The colour that the view draws at this point. */
    private static int pixel(View view, int x, int y) {
        // The bitmap takes the view's laid-out size, so the view must already be measured, as it
        // is once its activity is set up.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void iconsAreDownloadedOnceAndShown() throws Exception {
        MadAdManager.initFullBanner(host, "demo-app", true);
        MadAdManager.initVideoAd(host, "demo-app", true);
        wifi(72);
        await("the full banner list", () -> count("onReceiveAd " + AdType.FULL_BANNER_P) == 1);
        for (String url : new String[] {MadAdManager.IMG_URL_SOUND_ON, MadAdManager.IMG_URL_SOUND_OFF, MadAdManager.IMG_URL_CLOSE_FULL_BANNER}) {
            File icon = new File(MadAdManager.getFileAbsPathFromUrl(url));
            assertTrue(url, icon.isFile() && icon.getParentFile().equals(new File(app.getFilesDir(), "uiImages")));
            // The server records only the path, so the request is matched by the URL from /img/
            // on.
            assertEquals(1, received("GET " + url.substring(url.indexOf("/img/"))));
        }

        MadAdManager.showFullBanner(host);
        MadAdActivity banner = Robolectric.buildActivity(MadAdActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // The close button is the banner screen's second view, after the pager.
        assertEquals(0xff212121, pixel(screenViews(banner).getChildAt(1), 2, 2));

        MadAdManager.showVideoAd(host);
        Intent[] started = new Intent[1];
        // The video screen is started only after its request is answered, so the intent is
        // awaited; the one-slot array lets the lambda hand it out.
        await("the video ad screen", () -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        MadAdActivity video = Robolectric.buildActivity(MadAdActivity.class, started[0]).setup().get();
        View sound = screenViews(video).getChildAt(4);
        // The icon is drawn centred, its side half the button's
        int corner = sound.getWidth() / 4 + 2;
        // A muted stream starts the button on sound_on; a tap turns it to sound_off
        assertEquals(0xff2e7d32, pixel(sound, corner, corner));
        // Tapping at 1,1, outside the icon but inside the button, is enough to toggle it.
        tap(sound, 1, 1);
        assertEquals(0xffc62828, pixel(sound, corner, corner));
    }
}
