/*
 * Plays one video ad through MadAdActivity. With a known music volume the ad is initialised, the
 * network made good and the ad shown, then the screen is built from the started intent. The test
 * calls the player's prepared listener itself and moves the main looper's clock through the
 * countdown. It then checks the sound button, the Skip and Close control, the end image's link and
 * the closing callback, in that order, since each step depends on the state the last one left.
 */
package com.selvario.libad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest extends LibadTestBase {
    /**
     * The video URL that AdServer builds from VIDEO_URL for the demo app; the view's URI and the
     * player's media info are both keyed by it.
     */
    private static final String VIDEO = "https://ad-dist.example:8187/video/ad.mp4";

    @Test
    public void videoCountsDownSkipsAndCloses() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // 7 is the level the sound button is expected to bring back after it unmutes.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertTrue(MadAdManager.initVideoAd(host, "demo-app", true));
        wifi(72);
        assertEquals(ErrDesc.ERR_SUCCESS, MadAdManager.showVideoAd(host));
        Intent[] started = new Intent[1];
        await("the video ad screen", () -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        // The video ad is requested from /video_ad with type Video and the app id in the body.
        assertEquals(1, received("POST /video_ad", "Video", "demo-app"));

        MadAdActivity screen = Robolectric.buildActivity(MadAdActivity.class, started[0]).setup().get();
        ViewGroup views = screenViews(screen);
        VideoView video = (VideoView) views.getChildAt(0);
        View endImage = views.getChildAt(1);
        ViewGroup control = (ViewGroup) views.getChildAt(3);
        View sound = views.getChildAt(4);
        assertEquals(VIDEO, shadowOf(video).getVideoURIString());
        await("the end image", () -> count("onReceiveAd " + AdType.VIDEO_P) == 1);

        // Android prepares the video and tells the screen
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(30000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(VIDEO);
        player.prepare();
        // Firing the prepared listener is expected to raise onShowAd and show the sound button.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals(1, count("onShowAd " + AdType.VIDEO_P));
        assertEquals(View.VISIBLE, sound.getVisibility());
        TextView seconds = (TextView) control.getChildAt(1);
        TextView word = (TextView) control.getChildAt(3);
        // The control's second child shows the seconds left and its fourth the word; the countdown
        // is expected to start at 5.
        await("the countdown", () -> "5".equals(seconds.getText().toString()));

        // The sound button mutes and brings the volume back
        tap(sound, 1, 1);
        // Muting sets the stream to 0, and the second tap restores the 7 set at the start.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap(sound, 1, 1);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Moving the looper clock five seconds ahead runs the countdown out, after which the word
        // is expected to read Skip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("Skip after mvt", () -> word.getVisibility() == View.VISIBLE && "Skip".equals(word.getText().toString()));
        // Skipping is expected to turn the word to Close and show the end image.
        tap(control.getChildAt(0), 1, 1);
        assertEquals("Close", word.getText().toString());
        assertEquals(View.VISIBLE, endImage.getVisibility());

        // A tap on the end image opens the ad's link, reports the click and logs it under ad id
        // V1.
        tap(endImage, 10, 10);
        Intent link = shadowOf(screen).getNextStartedActivity();
        assertEquals("https://www.example.com/video/1", link.getDataString());
        assertEquals(1, count("onclickAd " + AdType.VIDEO_P));
        await("the click log", () -> received("POST /AD/Click", "\"V1\"") == 1);

        // The same control, now reading Close, reports onCloseVideAd and finishes the screen.
        tap(control.getChildAt(0), 1, 1);
        assertEquals(1, count("onCloseVideAd"));
        assertTrue(screen.isFinishing());
    }
}
