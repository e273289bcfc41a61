/*
 * Bridges Unity to social sharing. Each Share method stores the base64 image in textureData and
 * launches UnityWrapperActivity with a type extra naming the target. ShareCallback then clears
 * that image and reports the outcome back to Unity.
 */
package com.pelbevik.utils;

import android.content.Intent;

import com.mopub.common.MoPub;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.unity3d.player.UnityPlayer;

import io.fabric.sdk.android.Fabric;

public class UnityWrapper
{
    /**
     * Shared with UnityWrapperActivity, which decodes it in onCreate; it must be set before that
     * activity starts, and ShareCallback resets it to null.
     */
    public static String textureData = null;

	/**
	 * Registers the Twitter core and tweet composer kits with Fabric; NativeAd.init calls this,
	 * and it must run before the tw share path builds its TweetComposer intent.
	 */
	public static void init()
	{
		TwitterAuthConfig authConfig =  new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		Fabric.with(UnityPlayer.currentActivity, new TwitterCore(authConfig), new TweetComposer());
	}

	static void ShareToTwitter(String _textureData, String tag)
	{
		textureData = _textureData;
		Intent intent = new Intent(UnityPlayer.currentActivity, UnityWrapperActivity.class);
		intent.putExtra("type", "tw");
		// Only the tw path passes tag, which the activity uses as the tweet text.
		intent.putExtra("tag", tag);
		UnityPlayer.currentActivity.startActivity(intent);
	}

    static void ShareToFacebook(String _textureData)
    {
		textureData = _textureData;
		Intent intent = new Intent(UnityPlayer.currentActivity, UnityWrapperActivity.class);
		intent.putExtra("type", "fb");
		UnityPlayer.currentActivity.startActivity(intent);
    }

	static void ShareToInstagram(String _textureData)
	{
		textureData = _textureData;
		Intent intent = new Intent(UnityPlayer.currentActivity, UnityWrapperActivity.class);
		intent.putExtra("type", "insta");
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public static void ShareCallback(boolean isSuccess)
	{
		textureData = null;
		// Unity receives the string SUCCESS or FAIL on the method ShareCallback of the object
		// named UnityWrapper.
		UnityPlayer.UnitySendMessage("UnityWrapper", "ShareCallback", isSuccess ? "SUCCESS" : "FAIL");
	}

	static boolean HasRewardedVideo(String adUnitId) {
		// Passes the ad unit id straight to MoPub and returns its answer unchanged.
		return MoPub.hasRewardedVideo(adUnitId);
	}

}
