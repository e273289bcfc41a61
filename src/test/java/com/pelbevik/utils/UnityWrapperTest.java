/*
 * Checks the three share paths and the rewarded-video query, with a plain activity as
 * UnityPlayer.currentActivity and a Base64 texture of a 4 by 4 PNG. Each share test builds the
 * UnityWrapperActivity that the Share call started and inspects the intent that screen started. It
 * delivers a result where the screen waits for one, then reads what reached Unity from
 * Robolectric's "UnityPlayer" log. Robolectric resets that log between tests, so each test sees
 * only its own messages.
 */
package com.pelbevik.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityWrapperTest {
    private Activity game;
    private byte[] png;
    private String texture;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        png = out.toByteArray();
        // Base64.DEFAULT may put line breaks in the texture, unlike the NO_WRAP texture in the
        // example; the checks below show it still decodes to the same bytes.
        texture = Base64.encodeToString(png, Base64.DEFAULT);
    }

    /** The share screen that the last share asked the game's activity to start. */
    private UnityWrapperActivity shareScreen() {
        // Takes the started intent off the queue, so each Share call needs exactly one call here.
        return Robolectric.buildActivity(UnityWrapperActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** What reached Unity through UnitySendMessage. */
    private static List<String> sentToUnity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            sent.add(item.msg);
        }
        return sent;
    }

    /**
     * The exact log text of the Unity callback; sentToUnity compares whole entries against these.
     */
    private static final String SUCCESS = "UnitySendMessage UnityWrapper.ShareCallback(SUCCESS)";
    private static final String FAIL = "UnitySendMessage UnityWrapper.ShareCallback(FAIL)";

    @Test
    public void twitterComposerGetsTagAndImageAndReportsTheResult() throws Exception {
        UnityWrapper.ShareToTwitter(texture, "#cheezefarm");
        UnityWrapperActivity share = shareScreen();
        ShadowActivity.IntentForResult composer = shadowOf(share).getNextStartedActivityForResult();
        assertEquals("#cheezefarm", composer.intent.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = composer.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file behind the shared URI holds exactly the encoded PNG, so the texture was decoded
        // and written unchanged.
        assertArrayEquals(png, Files.readAllBytes(new File(image.getPath()).toPath()));

        shadowOf(share).receiveResult(composer.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(SUCCESS), sentToUnity());
        assertTrue(share.isFinishing());
        // The share clears the static texture once it has run.
        assertNull(UnityWrapper.textureData);

        UnityWrapper.ShareToTwitter(texture, "#cheezefarm");
        share = shareScreen();
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The log keeps the first run's SUCCESS, so the cancelled run adds FAIL after it.
        assertEquals(List.of(SUCCESS, FAIL), sentToUnity());
    }

    @Test
    public void facebookDialogSharesThePhotoAndReportsTheResult() {
        UnityWrapper.ShareToFacebook(texture);
        UnityWrapperActivity share = shareScreen();
        ShadowActivity.IntentForResult dialog = shadowOf(share).getNextStartedActivityForResult();
        // Facebook gets a decoded Bitmap under "photo" rather than a file, so its 4 px width is
        // the check.
        Bitmap photo = dialog.intent.getParcelableExtra("photo");
        assertEquals(4, photo.getWidth());
        shadowOf(share).receiveResult(dialog.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(SUCCESS), sentToUnity());
        assertTrue(share.isFinishing());

        UnityWrapper.ShareToFacebook(texture);
        share = shareScreen();
        shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(SUCCESS, FAIL), sentToUnity());
    }

    @Test
    public void instagramChooserGetsTheImageAndReportsSuccess() throws Exception {
        UnityWrapper.ShareToInstagram(texture);
        UnityWrapperActivity share = shareScreen();
        // The chooser is started without waiting for a result, so SUCCESS is already logged and
        // the screen finishing without any receiveResult.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", send.getPackage());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(png, Files.readAllBytes(new File(image.getPath()).toPath()));
        assertEquals(List.of(SUCCESS), sentToUnity());
        assertTrue(share.isFinishing());
    }

    @Test
    public void imageThatCannotBeHadFailsTheShareAndCloses() {
        for (String type : new String[] {"tw", "fb", "insta"}) {
            // Each pass adds one FAIL, so the log is cleared to check every type on its own.
            ShadowLog.clear();
            // With no texture, a screen built directly for each type must report FAIL and finish.
            UnityWrapper.textureData = null;
            UnityWrapperActivity share = Robolectric.buildActivity(UnityWrapperActivity.class,
                    new Intent(game, UnityWrapperActivity.class).putExtra("type", type)).setup().get();
            assertEquals(type, List.of(FAIL), sentToUnity());
            assertTrue(type, share.isFinishing());
        }
    }

    @Test
    public void rewardedVideoIsAskedOfMoPub() {
        // No rewarded video is available under Robolectric, so the query answers false.
        assertFalse(UnityWrapper.HasRewardedVideo("rewarded-unit"));
    }

    @Test
    public void shareScreenWithoutTypeStops() {
        // Both a null and an empty type must make create throw IllegalArgumentException. The
        // AssertionError from fail is not caught, so a screen that gets created fails the test.
        for (String type : new String[] {null, ""}) {
            try {
                Robolectric.buildActivity(UnityWrapperActivity.class,
                        new Intent(game, UnityWrapperActivity.class).putExtra("type", type)).create();
                fail("created with type " + type);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
