/*
 * Shows a fixed-size AdMob ad over the Unity activity, and Unity calls it through static methods
 * that forward to one lazily created instance. init must run first: it captures the current Unity
 * activity, wraps the ad view in a container, starts the ad request, configures AdColony and sets
 * up the Twitter kits through UnityWrapper. showNativeAd and hideNativeAd attach and detach that
 * container, and both read layout, which only init assigns. Each time an ad loads, onAdLoaded
 * scales and places it relative to the window's decor view and rebuilds the dim bottom strip.
 */
package com.pelbevik.cheezefarm;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.jirbo.adcolony.AdColony;
import com.pelbevik.utils.UnityWrapper;
import com.unity3d.player.UnityPlayer;

public class NativeAd extends AdListener
{
	/**
	 * Created on the first GetInstance call and never reset, so every static_ entry point works on
	 * the same views and activity.
	 */
	private static NativeAd instance;
	// instance 생성
	public static NativeAd GetInstance()
	{
		if(instance == null)
		{
			instance = new NativeAd();
		}
		return instance;
	}

	public static void static_init()
	{
		GetInstance().init();
	}

	public static void static_showNativeAd()
	{
		GetInstance().showNativeAd();
	}

	public static void static_hideNativeAd()
	{
		GetInstance().hideNativeAd();
	}

	/**
	 * Only stored and returned by the two accessors below.
	 */
	String tapjoyMessage;
	AdView adView;
	RelativeLayout layout;
	RelativeLayout bannerLayout;
	Activity activity;
	Context context;
	// 초기화 및 이니셜 설정
	public void init()
	{
		// Kept because showNativeAd and onAdLoaded need the activity's window, not the application
		// context.
		activity = UnityPlayer.currentActivity;
		context = activity.getApplicationContext();

		adView = new AdView(context);
		adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		adView.setAdSize(new AdSize(300, 280));

		layout = new RelativeLayout(context);
		layout.addView(adView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		// Registered before loadAd so that onAdLoaded runs for this request.
		adView.setAdListener(this);

		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		AdColony.configure(activity, "clientOptions:version=1.0,store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID", "YOUR_ADCOLONY_ZONE_ID");

		UnityWrapper.init();
	}

	// Native Ad 보여주기
	public void showNativeAd()
	{
		// The parent check makes repeated show calls harmless, since Android throws when a view
		// that already has a parent is added again.
		if(layout.getParent() == null)
			activity.addContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	// Native Ad 감추기
	public void hideNativeAd()
	{
		// Detaches from whatever parent holds the container; when it is already hidden nothing
		// happens.
		if(layout.getParent() != null)
		{
			ViewGroup vg = (ViewGroup)layout.getParent();
			vg.removeView(layout);
		}
	}

	public void SetTapjoyMessage(String msg) { tapjoyMessage = msg; }
	public String GetTapjoyMessage()
	{
		return tapjoyMessage;
	}

	@Override
	public void onAdLoaded()
	{
		ViewGroup vg = (ViewGroup)activity.getWindow().getDecorView();
		// AdSize converts its dp size to pixels, so 300x280 at density 3 gives width 900 and
		// height 840.
		int width = adView.getAdSize().getWidthInPixels(context);
		int height = adView.getAdSize().getHeightInPixels(context);

		final float AD_VERTICAL_SCALE = 0.3515625f;

		// With a decor height of 1920 and an ad height of 840, 1920 * 0.3515625 = 675, so the
		// scale is 675 / 840, about 0.80.
		float setScale = (vg.getHeight() * AD_VERTICAL_SCALE) / height;
		adView.setScaleX(setScale);
		adView.setScaleY(setScale);

		// Position uses the unscaled size, and scaling about the view's default center pivot keeps
		// it centered: width 1080 and ad width 900 give x = 540 - 450 = 90.
		adView.setX((vg.getWidth() / 2) - (width / 2));
		// Continuing the example, 1920 * 0.705 + 420 = 1773.6, truncated to 1773, so y = 1920 -
		// 1773 = 147.
		adView.setY(vg.getHeight() - (int)(vg.getHeight() * 0.705 + (height / 2)));

		Log.e("NativeAdLoaded", "AdSize - " + width + ":" + height);

		// Semi-transparent clickable strip along the bottom edge, in place of the last load's strip
		layout.removeView(bannerLayout);
		bannerLayout = new RelativeLayout(context);
		bannerLayout.setClickable(true);
		bannerLayout.setBackgroundColor(0x80000000);
		// The strip is 8.75% of the decor height, for example 168 px on a 1920 px window.
		bannerLayout.setMinimumHeight((int)(vg.getHeight() * 0.0875f));

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bannerLayout.setLayoutParams(layoutParams);

		// Added after adView, so it draws over the ad's area inside the container.
		layout.addView(bannerLayout);
	}

}
