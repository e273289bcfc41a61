/*
 * Hosts one share attempt started by UnityWrapper. onCreate reads the type extra, decodes the
 * image in UnityWrapper.textureData, and opens a tweet composer, a Facebook share dialog or an
 * Instagram chooser. Any exception in onCreate reports false and finishes at once. Otherwise
 * Twitter and Facebook report when their screen returns through onActivityResult, while Instagram
 * reports success and finishes right after the chooser starts.
 */
package com.pelbevik.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.androidnative.features.social.common.SocialGate;
import com.androidnative.utils.Base64;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.unity3d.player.UnityPlayer;

public class UnityWrapperActivity extends Activity
{
	String type = null;

	CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		type = getIntent().getStringExtra("type");

		// A missing or empty type throws, so callers must always set one of tw, fb or insta.
		if(type == null || type.length() == 0)
			throw new IllegalArgumentException();

		if(type.equals("tw"))
		{
			try
			{
				// Any failure while decoding or building the intent is caught below.
				byte[] byteArray = Base64.decode(UnityWrapper.textureData);
				Uri imageUri = SocialGate.getImageUri(UnityPlayer.currentActivity, byteArray);

				Intent intent = new TweetComposer.Builder(UnityPlayer.currentActivity).text(getIntent().getStringExtra("tag")).image(imageUri).createIntent();
				// onActivityResult does not check this request code, so only resultCode decides
				// what tw reports.
				startActivityForResult(intent, 0x8668);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Nothing was shared: Unity is told so and the empty screen closes.
				UnityWrapper.ShareCallback(false);
				finish();
			}
		}
		else if(type.equals("fb"))
		{
			try
			{
				byte[] byteArray = Base64.decode(UnityWrapper.textureData);
				Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
				SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(bmp).build();
				SharePhotoContent shareContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();

				ShareDialog dialog = new ShareDialog(this);

				// Kept in a field because onActivityResult must forward the dialog's result to it,
				// and that forwarding triggers the callback below.
				callbackManager = CallbackManager.Factory.create();

				dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
				{
					@Override
					public void onSuccess(Sharer.Result result)
					{
						UnityWrapper.ShareCallback(true);
					}

					@Override
					public void onCancel()
					{
						UnityWrapper.ShareCallback(false);
					}

					@Override
					public void onError(FacebookException e)
					{
						UnityWrapper.ShareCallback(false);
					}
				});

				// The activity is not finished here; it stays open until onActivityResult runs.
				dialog.show(shareContent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Nothing was shared: Unity is told so and the empty screen closes.
				UnityWrapper.ShareCallback(false);
				finish();
			}
		}
		else if(type.equals("insta"))
		{
			try
			{
				byte[] byteArray = Base64.decode(UnityWrapper.textureData);
				Uri imageUri = SocialGate.getImageUri(UnityPlayer.currentActivity, byteArray);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_TEXT, "shareText");
				intent.putExtra(Intent.EXTRA_SUBJECT, "shareSubject");
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				// Setting the package limits the chooser to Instagram's app.
				intent.setPackage("com.instagram.android");
				startActivity(Intent.createChooser(intent, "Share to"));

				// Success is reported once the chooser starts, before the user has picked a target
				// or posted anything.
				UnityWrapper.ShareCallback(true);

				Log.e("UnityWrapper", "insta Callback");

				finish();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Nothing was shared: Unity is told so and the empty screen closes.
				UnityWrapper.ShareCallback(false);
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(type != null && type.length() != 0)
		{
			if(type.equals("tw"))
			{
				// Any result other than RESULT_OK, including a cancel, is reported as false.
				if (resultCode == Activity.RESULT_OK)
				{
					UnityWrapper.ShareCallback(true);
				}
				else
				{
					UnityWrapper.ShareCallback(false);
				}
			}
			else if(type.equals("fb"))
			{
				// The registered FacebookCallback decides between success, cancel and error, and
				// then calls ShareCallback.
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}
		// Runs for every type, so the empty host activity always closes after a result comes back.
		finish();
	}
}
