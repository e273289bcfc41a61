/*
 * Shows a full-screen ad: either a video ad or a swipeable set of full-banner image ads, picked by
 * the ad type passed in the launching intent's extras. onCreate reads the real screen size, the
 * type, the app id and the ad data from the bundle, and requests the orientation that the type
 * needs. It builds a VideoAd or a FullBanner into a RelativeLayout and sets that layout as content
 * only when no orientation change is pending. VideoAd plays the clip in a VideoView, runs a Timer
 * countdown until it offers a skip button, and then shows a tappable content image. FullBanner
 * pages cached images in a ViewPager and pins a close button to the top-right corner of the
 * centred page. Both builders read the activity's shared fields (screen size, ad type, ad data and
 * debug flag), and the activity's pause and destroy callbacks forward to VideoAd, which saves the
 * playback position.
 */
package com.selvario.libad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Expects the extras "AdType" (a parcelable AdType) and "AppId", plus "VideoAdInfo" for video
 * types or "AdList" for banner types; onCreate finishes early when they are absent or the type
 * matches neither group.
 */
public class MadAdActivity extends Activity {

	// Controls
	private interface OnVideoAdControlClickListener
	{
		/**
		 * Receives the button's status at the moment of release (time, skip or close); the button
		 * never changes its own status on a tap, so the handler decides what comes next.
		 */
		public void onClick (int currBtnStatus);
	}
	
	private interface OnSoundOnOffClickListener
	{
		/**
		 * Receives the status after the button has already toggled it; the handler in
		 * VideoAd.build mutes the music stream on SCB_STATUS_SOUND_ON and restores a volume on
		 * SCB_STATUS_SOUND_OFF.
		 */
		public void onClick (int currBtnStatus);
	}
	
	/**
	 * Owns the video ad's views and player and is registered on the VideoView as its prepared,
	 * completion and error listener; build must run first, because those callbacks, the countdown
	 * task and onPause all read the fields that build sets.
	 */
	private class VideoAd
		implements MediaPlayer.OnInfoListener,
				   MediaPlayer.OnPreparedListener,
				   MediaPlayer.OnCompletionListener,
				   MediaPlayer.OnErrorListener
	{
		/**
		 * Round translucent toggle that draws one of two icon bitmaps, loaded from files when it
		 * is constructed, and reports each completed tap through its listener.
		 */
		private class SoundOnOffButton
			extends ImageView
		{
			private static final String TAG = "VIDEO_AD_SND_ON_OFF";
			/**
			 * Share of the parent's smaller side used as the button's side, unless the dp minimum
			 * converted by calPixels is larger.
			 */
			private static final float ratioWithParent = 0.15f;
			private static final int DEFAULT_SIZE = 64;
			
			/**
			 * The pushed fill has half the alpha of the normal fill, so holding a finger on the
			 * button dims it.
			 */
			public final int BTN_COLOR_NORMAL = Color.argb(100, 255, 255, 255);
			public final int BTN_COLOR_PUSHED = Color.argb(50, 255, 255, 255);
			
			public static final int SCB_STATUS_SOUND_OFF = 0;
			public static final int SCB_STATUS_SOUND_ON = 1;
			
			/**
			 * build switches this to SCB_STATUS_SOUND_ON when the music stream volume is already
			 * zero.
			 */
			private int currSCBStatus = SCB_STATUS_SOUND_OFF;
			
			/**
			 * Side in pixels, set by onMeasure and used by onTouchEvent as the hit square; it
			 * stays zero until the first measure.
			 */
			private int layoutSize = 0;
			
			private Paint paint = new Paint();
			
			private Bitmap bmpSoundOn = null;
			private Bitmap bmpSoundOff = null;
			
			private OnSoundOnOffClickListener listener = null;
			
			/**
			 * isPushed selects the dim colour. isValidTouchAction is set on down and cleared once
			 * the finger leaves the square, so dragging out and back in does not count as a tap.
			 */
			private boolean isPushed = false;
			private boolean isValidTouchAction = false;
			
			public SoundOnOffButton(Context context)
			{
				this(context, null);
			}
			
			public SoundOnOffButton(Context context, AttributeSet attrs)
			{
				this(context, attrs, 0);
			}
			
			public SoundOnOffButton(Context context, AttributeSet attrs, int defStyle)
			{
				super(context, attrs, defStyle);
				
				// decodeFile returns null when a file cannot be read or decoded; onDraw then draws
				// the circle without an icon.
				bmpSoundOn = BitmapFactory.decodeFile(MadAdManager.getFileAbsPathFromUrl(MadAdManager.IMG_URL_SOUND_ON));
				bmpSoundOff = BitmapFactory.decodeFile(MadAdManager.getFileAbsPathFromUrl(MadAdManager.IMG_URL_SOUND_OFF));
			}

			public int getSCBStatus()
			{
				return currSCBStatus;
			}
			
			public void setSCBStatus(int currSCBStatus)
			{
				this.currSCBStatus = currSCBStatus;
				postInvalidate();	// Redraw
			}
			
			public void setOnSoundOnOffClickListener (OnSoundOnOffClickListener listener)
			{
				this.listener = listener;
			}
			
			@Override
			protected void onDraw(Canvas canvas)
			{	
			    if (isDebugable)
			    {
			    	Log.w(TAG, "onDraw");
			    }
			    
			    Bitmap bmpFile = null;
			    if (currSCBStatus == SCB_STATUS_SOUND_ON)
			    {
			    	bmpFile = bmpSoundOn;
			    } 
			    else
			    {
			    	bmpFile = bmpSoundOff;
			    }
			    
				if (isPushed)
				{
					paint.setColor(BTN_COLOR_PUSHED);
				}
				else
				{
					paint.setColor(BTN_COLOR_NORMAL);
				}
				
				// Half the smaller canvas side, so the circle fills the square view; a 96 px view
				// gives a radius of 48.
				final float radius = Math.min(canvas.getWidth(), canvas.getHeight()) * 0.5f;
			    canvas.drawARGB(0, 255, 255, 255);
			    canvas.drawCircle(canvas.getWidth() * 0.5f,
			    				 	canvas.getHeight() * 0.5f, radius, paint);
			    
			    if (bmpFile != null)
			    {
				    // The icon is scaled so its height equals the radius (half the button) and its
				    // width keeps the aspect; a 64x64 icon on a 96 px button becomes 48x48, drawn
				    // at offset (24, 24).
				    final float ratio = radius / bmpFile.getHeight();		    					    
				    final float width = bmpFile.getWidth() * ratio;
				    final float height = radius;
				    final float sX = (canvas.getWidth() - width) * 0.5f;
				    final float sY = (canvas.getHeight() - height) * 0.5f;
				    final Rect rectSrc = new Rect (0, 0, bmpFile.getWidth() - 1, bmpFile.getHeight() - 1);
				    final Rect rectDst = new Rect ((int) sX, (int) sY, (int) (sX + width) - 1, (int) (sY + height) - 1);
	
				    canvas.drawBitmap(bmpFile, rectSrc, rectDst, null);
			    }
			    
			    super.onDraw(canvas);
			}
			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				// Ignores the incoming specs and sizes from the parent's current size. Example: a
				// parent of 1080x1920 at density 3 gives min(162, 288) = 162, and calPixels(64) =
				// 192 wins, so the side is 192. A parent not yet laid out reports zero, which
				// leaves the dp minimum.
				final View parent = (View) this.getParent();
				final int widthParent = parent.getWidth();
				final int heightParent = parent.getHeight();
				
				if (isDebugable)
				{
					Log.w(TAG, "onMeasure");
				}
				
				if (isDebugable)
				{
					Log.w(TAG, "    |- parent size (w : " + parent.getWidth() + ", h : " + parent.getHeight() + ")");
				}
				
				
				// Calculate and set layout size
				layoutSize = (int) Math.max(calPixels(DEFAULT_SIZE),
						Math.min(widthParent * ratioWithParent, heightParent * ratioWithParent));

				// Measure and set layout size									
				if (isDebugable)
				{
					Log.w(TAG, "    |- layout size (w : " + layoutSize + ", h : " + layoutSize +")");
				}
				
				// The EXACTLY specs passed to super carry the same side, so the measured size
				// stays a layoutSize square.
				SoundOnOffButton.this.setMeasuredDimension(layoutSize, layoutSize);
				super.onMeasure(MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY));
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				// Returning true for ACTION_DOWN is what makes the later move and up events reach
				// this view.
				boolean handled = true;
				
				final int action = event.getAction();
				final float x = event.getX();
				final float y = event.getY();
				
				switch (action)
				{
				case MotionEvent.ACTION_DOWN:
					isPushed = true;
					isValidTouchAction = true;
					postInvalidate(); // Redraw
					break;
					
				case MotionEvent.ACTION_MOVE:
					// Leaving the square cancels the press; coming back inside does not restore
					// it.
					if (x < 0 || x > layoutSize
							|| y < 0 || y > layoutSize)
					{
						isPushed = false;
						isValidTouchAction = false;
						postInvalidate(); // Redraw
					}
					break;
					
				case MotionEvent.ACTION_UP:
					isPushed = false;
					
					// The status is toggled before the listener runs, so the listener gets the new
					// value; an UP after the press was cancelled only clears the pushed look.
					if (x < layoutSize && y < layoutSize
							&& isValidTouchAction == true)
					{
						isValidTouchAction = false;
						
						if (currSCBStatus == SCB_STATUS_SOUND_ON)
	    				{
	    					currSCBStatus = SCB_STATUS_SOUND_OFF;
	    				}
						else
		    			{
							currSCBStatus = SCB_STATUS_SOUND_ON;
		    			}
						
	    				if (listener != null)
	    				{
	    					listener.onClick(currSCBStatus);
	    				}
					}
					
					postInvalidate(); // Redraw
					break;
					
				// Other actions, such as cancel, go to ImageView's default handling and leave
				// isValidTouchAction and isPushed unchanged.
				default:
					handled = super.onTouchEvent(event);
					break;
				}
				
				return handled;
			}
		}
		
		/**
		 * Round button made of a drawn background ImageView under three TextViews. In TIME status
		 * it shows a seconds number above "Sec"; in SKIP and CLOSE it shows a single centred word,
		 * each status with its own colour pair.
		 */
		private class VideoAdControlButton
			extends ViewGroup
		{
			private static final String TAG = "VIDEO_AD_CONTROL_BTN";
			public static final float ratioWithParent = 0.2f;
			public static final int DEFAULT_SIZE = 80;

			public final int BTN_COLOR_TIME_NORMAL = Color.argb(100, 255, 255, 255);
			public final int BTN_COLOR_TIME_PUSHED = Color.argb(50, 255, 255, 255);
			
			public final int BTN_COLOR_SKIP_NORMAL = Color.argb(200, 0, 176, 240);
			public final int BTN_COLOR_SKIP_PUSHED = Color.argb(100, 0, 176, 240);
			
			public final int BTN_COLOR_CLOSE_NORMAL = Color.argb(100, 240, 176, 0);
			public final int BTN_COLOR_CLOSE_PUSHED = Color.argb(50, 240, 176, 0);
			
			
			public static final int CCB_STATUS_TIME = 0;
			public static final int CCB_STATUS_SKIP = 1;
			public static final int CCB_STATUS_CLOSE = 2;
			
			private ImageView background = null;
			
			private TextView textSecUpper = null;
			private TextView textSecLower = null;
			private TextView textCenter = null;
			
			private int layoutSize = 0;
			
			/**
			 * Replaced by CCB_STATUS_TIME in the constructor before the first setStatus.
			 */
			private int currCCBStatus = CCB_STATUS_CLOSE;
			
			private int btnColorNormal = BTN_COLOR_TIME_NORMAL;
			private int btnColorPushed = BTN_COLOR_TIME_PUSHED;
			
			private boolean isValidTouchAction = false;
			
			private OnVideoAdControlClickListener listener = null;
			
			/**
			 * False until the first onLayout. drawBackground makes a bitmap of layoutSize per
			 * side, and Bitmap.createBitmap rejects a zero size, so setStatus redraws the
			 * background only after layout.
			 */
			private boolean couldUpdateBackground = false;
			
			public VideoAdControlButton(Context context)
			{
				this(context, null);
			}
			
			public VideoAdControlButton(Context context, AttributeSet attrs)
			{
				this(context, attrs, 0);
			}
			
			/**
			 * Overloads View.setOnClickListener with the status-reporting listener type; clicks
			 * are detected by the background's touch listener, not by View's own click handling.
			 */
			public void setOnClickListener(OnVideoAdControlClickListener listener)
			{
				this.listener = listener;
			}
			
			public VideoAdControlButton(Context context, AttributeSet attrs, int defStyle)
			{
				super(context, attrs, defStyle);
				
				// By default
				currCCBStatus = CCB_STATUS_TIME;
				
				background = new ImageView(context);
				
				textSecUpper = new TextView(context);
				textSecLower = new TextView(context);
				textCenter = new TextView(context);
				
				// Set background touch evnet
				background.setOnTouchListener(new OnTouchListener() 
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						boolean handled = true;
						
						final int action = event.getAction();
						final float x = event.getX();
						final float y = event.getY();
						
						switch (action)
						{
						case MotionEvent.ACTION_DOWN:
							// Redraws the circle in the pushed colour; touches arrive only after
							// layout, so layoutSize is non-zero here.
							drawBackground(true);
							isValidTouchAction = true;
							break;
							
						case MotionEvent.ACTION_MOVE:
							if (x < 0 || x > layoutSize
									|| y < 0 || y > layoutSize)
							{
								drawBackground(false);
								isValidTouchAction = false;
							}
							break;
							
						case MotionEvent.ACTION_UP:
							drawBackground(false);
							
							if (x < layoutSize && y < layoutSize
									&& isValidTouchAction == true)
							{
								isValidTouchAction = false;
								
								if (listener != null)
								{
									// Passes the current status unchanged; the handler in
									// VideoAd.build changes the status itself where needed.
									listener.onClick(currCCBStatus);
								}
							}
							break;
							
						default:
							// Returning false for other actions, including cancel, leaves the
							// press state as it was.
							handled = false;
							break;
						}
						
						return handled;
					}
				});
				
				// Init
				textCenter.setSingleLine();
				textCenter.setGravity(Gravity.CENTER);
				textCenter.setTextColor(Color.WHITE);
				
				textSecUpper.setSingleLine();
				textSecUpper.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
				textSecUpper.setTextColor(Color.WHITE);
				textSecUpper.setIncludeFontPadding(false);
				textSecUpper.setPadding(0, 0, 0, 0);
				
				textSecLower.setSingleLine();
				textSecLower.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				textSecLower.setTextColor(Color.WHITE);
				textSecLower.setIncludeFontPadding(false);
				textSecLower.setPadding(0, 0, 0, 0);
				
				// Add Childs
				this.addView(background);
				this.addView(textSecUpper);
				this.addView(textSecLower);
				this.addView(textCenter);
				
				// By default
				// Set Control Status
				setStatus(currCCBStatus);
			}
			
			/**
			 * Returns the previous status. The null checks let the constructor call this once the
			 * children exist, and the background redraw is held back until couldUpdateBackground
			 * is set by onLayout.
			 */
			public int setStatus(int status)
			{
				final int ret = currCCBStatus;
				
				currCCBStatus = status;
				
				switch (currCCBStatus)
				{
				case CCB_STATUS_TIME:
					if (background != null)
					{
						btnColorNormal = BTN_COLOR_TIME_NORMAL;
						btnColorPushed = BTN_COLOR_TIME_PUSHED;
					}
					
					// Time
					if (textSecUpper != null)
					{
						textSecUpper.setVisibility(View.VISIBLE);
						// Placeholder; the countdown task replaces it through setSecond about
						// every 200 ms.
						textSecUpper.setText("15");
					}
					
					if (textSecLower != null)
					{
						textSecLower.setVisibility(View.VISIBLE);
						textSecLower.setText("Sec");
					}
					
					if (textCenter != null)
					{
						textCenter.setVisibility(View.INVISIBLE);
					}

					break;
					
				case CCB_STATUS_SKIP:
					if (background != null)
					{
						btnColorNormal = BTN_COLOR_SKIP_NORMAL;
						btnColorPushed = BTN_COLOR_SKIP_PUSHED;
					}

					// Time
					if (textSecUpper != null)
					{
						textSecUpper.setVisibility(View.INVISIBLE);
					}
					
					if (textSecLower != null)
					{
						textSecLower.setVisibility(View.INVISIBLE);
					}
					
					// Skip
					if (textCenter != null)
					{
						textCenter.setVisibility(View.VISIBLE);
						textCenter.setText("Skip");
					}
					
					break;
					
				case CCB_STATUS_CLOSE:
					if (background != null)
					{
						btnColorNormal = BTN_COLOR_CLOSE_NORMAL;
						btnColorPushed = BTN_COLOR_CLOSE_PUSHED;
					}

					// Time
					if (textSecUpper != null)
					{
						textSecUpper.setVisibility(View.INVISIBLE);
					}
					
					if (textSecLower != null)
					{
						textSecLower.setVisibility(View.INVISIBLE);
					}
					
					// Close
					if (textCenter != null)
					{
						textCenter.setVisibility(View.VISIBLE);
						textCenter.setText("Close");
					}
					
					break;
					
				default:
					break;
				}
				
				// Redraw background
				if (background != null
						&& couldUpdateBackground == true)
				{
					drawBackground(false);
					background.postInvalidate();
				}
				
				return ret;
			}
			
			public int getStatus()
			{
				return currCCBStatus;
			}
			
			/**
			 * Touches only the upper text, which shows only in TIME status. It must run on the UI
			 * thread, which is why the countdown task posts its calls.
			 */
			public void setSecond(int sec)
			{
				if (textSecUpper != null)
				{
					textSecUpper.setText(String.valueOf(sec));
				}
			}
			
			/**
			 * Builds a new ARGB_8888 bitmap of the current layoutSize on each call and fills the
			 * circle inscribed in it with the colour pair that setStatus chose.
			 */
			private void drawBackground(boolean isPushed)
			{
				final Bitmap bmp = Bitmap.createBitmap(layoutSize, layoutSize, Bitmap.Config.ARGB_8888);
				final Canvas canvas = new Canvas(bmp);
			    canvas.drawARGB(0, 255, 255, 255);

				Paint paint = new Paint();
				if (isPushed)
				{
					paint.setColor(btnColorPushed);
				}
				else
				{
					paint.setColor(btnColorNormal);
				}
				
			    canvas.drawCircle(layoutSize * 0.5f,
								  layoutSize * 0.5f, layoutSize * 0.5f, paint);
			    
			    background.setImageBitmap(bmp);
			}
			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				// Lets View set a provisional measured size; the setMeasuredDimension at the end
				// replaces it with the layoutSize square.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				
				if (isDebugable)
				{
					Log.w(TAG, "onMeasure");
				}
				
				final View parent = (View) this.getParent();
				final int widthParent = parent.getWidth();
				final int heightParent = parent.getHeight();
				
				if (isDebugable)
				{
					Log.w(TAG, "\t|- parent size (w : " + parent.getWidth() + ", h : " + parent.getHeight() + ")");
				}

				// Calculate and set layout size
				layoutSize = (int) Math.max(calPixels(DEFAULT_SIZE),
						Math.min(widthParent * ratioWithParent, heightParent * ratioWithParent));
				
				if (isDebugable)
				{
					Log.w(TAG, "\t|- >> width : " + layoutSize);
				}
				
				if (isDebugable)
				{
					Log.w(TAG, "\t|- >> height : " + layoutSize);
				}
				
	            if (background != null)
	             {        	 
	            	 // measureChildWithMargins casts the child's params to MarginLayoutParams;
	            	 // this holds because addView without params uses generateDefaultLayoutParams
	            	 // below.
	            	 this.measureChildWithMargins(background, widthMeasureSpec, 0, heightMeasureSpec, 0);
	             }
	            
	            if (textCenter != null)
	            {
	            	textCenter.measure(MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY),
	            						MeasureSpec.makeMeasureSpec((int) (layoutSize * 0.95), MeasureSpec.EXACTLY));
	            	// setTextSize(float) takes sp, so the pixel side times 0.1 is read as sp. A
	            	// 240 px side gives 24 sp here, 36 sp for the seconds (0.15) and 14 sp for
	            	// "Sec" (0.06 gives 14.4, cut to 14).
	            	textCenter.setTextSize((int) (layoutSize * 0.1));
	            }
	            
	            if (textSecUpper != null)
	            {
	            	textSecUpper.measure(MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY),
            					MeasureSpec.makeMeasureSpec((int) (layoutSize * 0.6), MeasureSpec.EXACTLY));
	            	textSecUpper.setTextSize((int) (layoutSize * 0.15));
	            }
	            
	            if (textSecLower != null)
	            {
	            	textSecLower.measure(MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY),
    									MeasureSpec.makeMeasureSpec((int) (layoutSize * 0.4), MeasureSpec.EXACTLY));
	            	textSecLower.setTextSize((int) (layoutSize * 0.06));
	            }
	            
	            // Set layout size
	            VideoAdControlButton.this.setMeasuredDimension(layoutSize, layoutSize);
			}
			
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom)
			{
				if (isDebugable)
				{
					Log.w(TAG, "onLayout (l : " + left + ", t : " + top + ", r : " + right + ", b : " + bottom + ")");
				}
		        
	            if (background != null)
                {
					// Placing the background enables later background redraws from setStatus and
					// paints the circle in the current status's normal colour.
					background.layout(0, 0, layoutSize, layoutSize);
					
					couldUpdateBackground = true;
					drawBackground(false);	// Init with not pushed button
                }
	            
	            if (textCenter != null)
	            {
					textCenter.layout(0, 0, layoutSize, (int) (layoutSize * 0.95));
	            }
	            
	            if (textSecUpper != null)
	            {
	            	// The seconds fill the top 60% with bottom gravity and "Sec" fills the bottom
	            	// 40% with top gravity, so both sit against the line at 0.6 of the side.
	            	textSecUpper.layout(0, 0, layoutSize, (int) (layoutSize * 0.6));
	            }
	            
	            if (textSecLower != null)
	            {
	            	textSecLower.layout(0, (int) (layoutSize * 0.6), layoutSize, layoutSize);
	            }
			}
			
			/**
			 * The LayoutParams overrides keep every child's params a MarginLayoutParams, as
			 * measureChildWithMargins needs.
			 */
			@Override
			public LayoutParams generateLayoutParams (AttributeSet attrs)
			{
				return new LayoutParams(getContext(), attrs);
			}
			
			@Override
			protected LayoutParams generateDefaultLayoutParams()
			{
				return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			
			/* BELOW OVERRIDE Methods must be implemented to use custom layout parameters */
			@Override
			protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
			{
				return new LayoutParams(p);
			}
			
			/**
			 * When this returns false, addView converts the params through
			 * generateLayoutParams(ViewGroup.LayoutParams).
			 */
			@Override
			protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
			{
				if (p instanceof LayoutParams)
				{
					return true;
				}
				
				return false;
			}
			
			/**
			 * Margin layout params with no fields of its own; only the margins from the parent
			 * class are used.
			 */
			public class LayoutParams
				extends ViewGroup.MarginLayoutParams
			{
				public LayoutParams(Context c, AttributeSet attrs)
				{
					super(c, attrs);
				}
				
				public LayoutParams(int width, int height)
				{
					super(width, height);
				}
				
				public LayoutParams(ViewGroup.LayoutParams source) {
					super(source);
				}
			}
		}
		
		
		private static final String TAG = "VIDEO_AD";
		
		private Context context = null;
		
		private VideoView videoView = null;
		private MediaPlayer player = null;
		
		private VideoAdControlButton btnVideoControl = null;
		private SoundOnOffButton btnSoundOnOff = null;
		
		private Timer timer = null;
		/**
		 * Playback position in ms at which the control turns into Skip; onPrepared sets it from
		 * getMvt() seconds times 1000.
		 */
		private int skipCount = 0;
		private boolean wasPaused = false;
		/**
		 * Position in ms to seek to when playback starts again after a pause, kept 100 ms before
		 * the pause point.
		 */
		private int pauseTime = 0;
		/**
		 * Set by onCompletion; once true, onPrepared no longer runs its start-up path.
		 */
		private boolean isPlaydone = false;
		
		/**
		 * Music stream volume saved before muting, and restored when the sound button turns back
		 * to SCB_STATUS_SOUND_OFF.
		 */
		private int last_volume = 0;
		
		private ImageView imageViewContent = null;
		private View viewBackground = null;

		/**
		 * Written by the countdown task on the Timer thread and read in the runnable it posts to
		 * the UI thread.
		 */
		private int remainTime = 0;
		
		public VideoAd(Context context)
		{
			this.context = context;
		}
		
		/**
		 * Stops the countdown and, if the player is playing, saves the position and pauses it;
		 * player exceptions are ignored so the activity's pause cannot fail on them.
		 */
		public void onPause()
		{
			if (timer != null)
			{
				if (isDebugable)
				{
					Log.w(TAG, "VideoAd : onPause");
				}
				
				timer.cancel();
				timer = null;
			}
			
			if (player != null)
			{
				try 
				{
					if (player.isPlaying())
					{
						wasPaused = true;
						// Steps back 100 ms and never goes below zero: a pause at 4050 ms saves
						// 3950, and a pause at 60 ms saves 0.
						pauseTime = Math.max(player.getCurrentPosition() - 100, 0);
						player.pause();
					}
				} catch (Exception e) {	}
			}
		}
		
		public void onResume()
		{
			
		}
		
		/**
		 * Adds the children in stacking order: video, content image, black cover, control button
		 * and sound button, so later views draw over earlier ones. The black cover hides the video
		 * until onPrepared fades it out, both buttons start invisible, and every path returns
		 * ERR_SUCCESS.
		 */
		public ErrDesc build (final ViewGroup parent)
		{
			// Build video view
			videoView = new VideoView(context);
			videoView.setOnPreparedListener(this);
			videoView.setOnErrorListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setVideoURI(Uri.parse(MadAdActivity.this.videoAdInfo.getVURL()));

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
															RelativeLayout.LayoutParams.MATCH_PARENT, 
															RelativeLayout.LayoutParams.MATCH_PARENT); 
			parent.addView(videoView, layoutParams);
			
			// Build image content
			imageViewContent = new ImageView(context);
			imageViewContent.setBackgroundColor(Color.BLACK);
			imageViewContent.setScaleType(ImageView.ScaleType.FIT_XY);
			
			layoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, 
								RelativeLayout.LayoutParams.MATCH_PARENT); 
			parent.addView(imageViewContent, layoutParams);
			
			
			// Build background
			viewBackground = new View(context);
			viewBackground.setBackgroundColor(Color.BLACK);
			
			layoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, 
								RelativeLayout.LayoutParams.MATCH_PARENT); 
			parent.addView(viewBackground, layoutParams);
			
			// Request Content Image
			MadClient.getBitmap(
					MadAdActivity.this.videoAdInfo.getCURL(), 
					new MadClient.GetImageResponseHandler() {
						
						@Override
						public void onSuccess(int statusCode, String requestUrl,
								Bitmap bitmap) 
						{
							// The ad is reported as received, and the request logged, only when
							// the content image arrives; a failed image is only logged when
							// debugging.
							if (imageViewContent != null)
							{
								imageViewContent.setImageBitmap(bitmap);
								imageViewContent.postInvalidate();
								
								// Call AdRcv
								MadAdManager.onReceiveAd(MadAdActivity.this.adType);
								
								// Log
								MadClient.sendLogAdReq(MadAdActivity.this.videoAdInfo.getAdId());
							}
						}
						
						@Override
						public void onFailure(int statusCode, String requestUrl,
								Throwable error) 
						{
							if (isDebugable)
							{
								Log.d(TAG, "VideoAd fail rcv image content!");
							}
						}
					});
			
			btnVideoControl = new VideoAdControlButton(context);
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
															RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.setMargins(0, 0, calPixels(5), calPixels(5));
			btnVideoControl.setStatus(VideoAdControlButton.CCB_STATUS_TIME);
			btnVideoControl.setOnClickListener(new OnVideoAdControlClickListener()
			 
				{	
					@Override
					public void onClick(int currBtnStatus)
					{
						// A tap in TIME status matches no case and is ignored, so the video cannot
						// be skipped before the countdown ends.
						switch (currBtnStatus)
						{
						case VideoAdControlButton.CCB_STATUS_SKIP:
							if (player != null
									&& player.isPlaying() == true)
							{
								// Skip pauses the video, fades the content image in over one
								// second, fades the sound button out, and switches the control to
								// CLOSE, so the next tap closes the ad.
								player.pause();
							}
							
							if (imageViewContent != null)
							{
								final Animation anim = new AlphaAnimation(0.0f, 1.0f);
								anim.setInterpolator(new DecelerateInterpolator());
								anim.setDuration(1000);
				    			
								imageViewContent.setAnimation(anim);
								imageViewContent.setVisibility(View.VISIBLE);
							}
							
							// sndOnOffButton
							if (btnSoundOnOff != null)
							{
								final Animation anim = new AlphaAnimation(1.0f, 0.0f);
								anim.setInterpolator(new DecelerateInterpolator());
								anim.setDuration(1500);
				    			
				    			btnSoundOnOff.setAnimation(anim);
				    			btnSoundOnOff.setVisibility(View.INVISIBLE);
							}
							
							// videoControl
							if (btnVideoControl != null)
							{
								btnVideoControl.setStatus(VideoAdControlButton.CCB_STATUS_CLOSE);
							}
							
							break;

						case VideoAdControlButton.CCB_STATUS_CLOSE:
							// Close reports the closing and finishes the activity.
							MadAdManager.onCloseVideAd();
							MadAdActivity.this.finish();
							break;
						}
					}
					
				});
			
			parent.addView(btnVideoControl, layoutParams);

			btnSoundOnOff = new SoundOnOffButton(context);
			layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
															RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.setMargins(calPixels(5), 0, 0, calPixels(5));
			btnSoundOnOff.setLayoutParams(layoutParams);
			btnSoundOnOff.setOnSoundOnOffClickListener(new OnSoundOnOffClickListener()
			{
	    		@Override
				public void onClick(int currBtnStatus)
	    		{
					// SOUND_OFF restores last_volume, raised to at least 3 so that a saved 0 still
					// gives audible sound. SOUND_ON saves the current music volume and sets it to
					// 0. Flag 0 asks for no system volume UI.
					if (currBtnStatus == SoundOnOffButton.SCB_STATUS_SOUND_OFF)
					{
						if (last_volume < 3)
						{
							last_volume = 3;
						}
						
			            final AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
			            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, last_volume, 0);
					}
					else
					{
						final AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);
						last_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						
			            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					}
	    	    }
	    	});
			
	        // If the music stream is already silent when the ad is built, the button starts in
	        // SCB_STATUS_SOUND_ON, the state that the handler above pairs with muting.
	        last_volume = ((AudioManager) context.getSystemService(AUDIO_SERVICE)).getStreamVolume (AudioManager.STREAM_MUSIC);
	        if (last_volume <= 0)
	        {
	            btnSoundOnOff.setSCBStatus(SoundOnOffButton.SCB_STATUS_SOUND_ON);
	        }
	        
			parent.addView(btnSoundOnOff, layoutParams);
			
			// Both buttons stay hidden until onPrepared fades them in.
			btnVideoControl.setVisibility(View.INVISIBLE);
			btnSoundOnOff.setVisibility(View.INVISIBLE);
			
			
			return ErrDesc.ERR_SUCCESS;
		}
		
		// Implements OnInfoListtener
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra)
		{
			// Returns false, which reports the info as not handled.
			if (isDebugable)
			{
				Log.w(TAG, "onInfo");
			}
			
			return false;
		}
		
		// Implement OnPreparedListener
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			if (isDebugable)
			{
				Log.w(TAG, "onPrepared(" + mp.getDuration() + ")");
			}
			
			// Start-up path: reports the show and impression, starts the player, seeks back to a
			// saved pause position, starts the countdown, arms the content image for taps, and
			// fades out the black cover and in the buttons. isPlaydone keeps a later prepare from
			// repeating it.
			if (isPlaydone != true)
			{
				MadAdManager.onShowAd(MadAdActivity.this.adType);
				
				// Log
				MadClient.sendLogAdImp(MadAdActivity.this.videoAdInfo.getAdId());
			
				player = mp;
				player.setLooping(false);
				player.setScreenOnWhilePlaying(true);
				
				if (videoView != null)
				{
					player.start();
					
					if (wasPaused == true)
					{
						wasPaused = false;
						// Seeks after start, so a resume after a pause continues from pauseTime
						// instead of from zero.
						player.seekTo(pauseTime);
					}
					
					// Example: getMvt() of 5 gives 5000 ms, so Skip appears at playback position
					// 5000.
					skipCount = MadAdActivity.this.videoAdInfo.getMvt() * 1000;
					timer = new Timer();
					// The task runs on the Timer's own thread every 200 ms, starting at once.
					timer.scheduleAtFixedRate(new remainTimeUpdateTask(), 0, 200);
				}
				
				
				if (imageViewContent != null)
				{
					// The image stays hidden during playback, but its listener is set now so it
					// works as soon as a skip or the end of the video shows it.
					imageViewContent.setVisibility(View.INVISIBLE);
					// Being clickable makes the view's own onTouchEvent claim ACTION_DOWN, which
					// the listener returns false for; without that, the later ACTION_UP would not
					// reach this listener.
					imageViewContent.setClickable(true);
					imageViewContent.setOnTouchListener(new View.OnTouchListener()
					{
						@Override
						public boolean onTouch(View v, MotionEvent event)
						{
							// Only move events are consumed here
							boolean handled = false;
							
							switch (event.getAction())
							{
							case MotionEvent.ACTION_UP:
								// Only a release inside the image opens the target URL, reports
								// and logs the click, and finishes the activity.
								if (event.getX() >= 0 && event.getX() < imageViewContent.getWidth()
										&& event.getY() >= 0 && event.getY() < imageViewContent.getHeight())
								{
									// Go to wep
									MadAdManager.onclickAd(MadAdActivity.this.adType);
									
									// Log
									MadClient.sendLogAdClick(MadAdActivity.this.videoAdInfo.getAdId());
									
									context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MadAdActivity.this.videoAdInfo.getTURL())));
									
									MadAdActivity.this.finish();
								}
								break;
								
							case MotionEvent.ACTION_MOVE:
								handled = true;
								break;
								
							default:
								break;
							}
							
							return handled;
						}
					});
				}
				
				if (viewBackground != null)
				{
					// The black cover fades out with an accelerating curve over one second,
					// uncovering the video.
					final Animation anim = new AlphaAnimation(1.0f, 0.0f);
					anim.setInterpolator(new AccelerateInterpolator());
					anim.setDuration(1000);
	    			
	    			viewBackground.setAnimation(anim);
	    			viewBackground.setVisibility(View.INVISIBLE);
				}
				
				if (btnVideoControl != null)
				{
					final Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setInterpolator(new DecelerateInterpolator());
					anim.setDuration(1000);
	    			
	    			btnVideoControl.setAnimation(anim);
	    			btnVideoControl.setVisibility(View.VISIBLE);
				}
				
				if (btnSoundOnOff != null)
				{
					final Animation anim = new AlphaAnimation(0.0f, 1.0f);
					anim.setInterpolator(new DecelerateInterpolator());
					anim.setDuration(1000);
	    			
	    			btnSoundOnOff.setAnimation(anim);
	    			btnSoundOnOff.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Implements onCompletionListener
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			// Turns the control into CLOSE and stops the countdown, fades the content image in,
			// and marks playback done before resetting the player to its idle state.
			if (isDebugable)
			{
				Log.w(TAG, "onCompletion");
			}
			
			if (btnVideoControl != null)
			{
				btnVideoControl.setStatus(VideoAdControlButton.CCB_STATUS_CLOSE);
				
				// The timer is cancelled only inside this check, so a countdown still running at
				// the end stops here and its task's posted SKIP is skipped because the status is
				// already CLOSE.
				if (timer != null)
				{
					timer.cancel();
					timer = null;
				}
			}
			
			if (imageViewContent != null)
			{
				final Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setDuration(1000);
    			
				imageViewContent.setAnimation(anim);
				imageViewContent.setVisibility(View.VISIBLE);
			}
			
			isPlaydone = true;
			
			mp.reset();
		}
		
		// Implements onErrorListener
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			// Reports a failure to receive the ad and logs it as a no-content error.
			if (isDebugable)
			{
				Log.w(TAG, "onError(" + what + ", " + extra + ")");
			}
			
			MadAdManager.onFailToReceiveAd(ErrDesc.ERR_RES_NOT_FOUND);
			
			// Log
			MadClient.sendLogAdErr(MadAdActivity.this.videoAdInfo.getAdId(), MadClient.AD_SERVER_ERR_NO_AD_CONTENT);
			
			// Returning false leaves the error unhandled, so the VideoView's default error
			// handling still runs.
			return false;
		}
		
		/**
		 * Computes the ms left until skipCount and posts UI changes to the control, because views
		 * may be changed only on the UI thread. Example: skipCount 5000 at position 3700 leaves
		 * 1300, and (1300 + 500) / 1000 shows 1; at position 4600 it leaves 400, which shows 0.
		 */
		private class remainTimeUpdateTask
			extends TimerTask
		{
			@Override
			public void run()
			{
				if (player != null)
				{
					remainTime = skipCount - player.getCurrentPosition();
					
					if (btnVideoControl != null)
					{
						btnVideoControl.post(new Runnable()
						{
							@Override
							public void run()
							{
								btnVideoControl.setSecond((remainTime + 500) / 1000);
							}
						});
					}
					
					if (remainTime <= 0)
					{
						// cancel() stops this task from running again; the posted runnable below
						// then switches the control to SKIP unless completion already set CLOSE.
						cancel();
						timer = null;
						
						if (btnVideoControl != null)
						{
							btnVideoControl.post(new Runnable()
							{
								@Override
								public void run()
								{
									if (btnVideoControl.getStatus() != VideoAdControlButton.CCB_STATUS_CLOSE)
									{
										btnVideoControl.setStatus(VideoAdControlButton.CCB_STATUS_SKIP);
									}
								}
							});
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a ViewPager with one page per entry in adList, sized to the banner aspect of the
	 * current orientation, plus a close button centred on the centred page's top-right corner.
	 * Selecting a page logs each ad's impression at most once.
	 */
	private class FullBanner
	{
		private class CloseButton
			extends ImageView
		{
			private static final String TAG = "FULL_BANNER_CLOSE";
			
			/**
			 * build repeats this sizing formula to place the button before it is measured, so the
			 * constants and the formula must stay in step with onMeasure.
			 */
			public static final int DEFAULT_SIZE = 32;
			public static final float ratioWithParent = 0.1f;

			private int layoutSize = 0;
			private Bitmap bmpClose = null;
			
			private OnClickListener listener = null;
			private boolean isValidTouchAction = false;
			
			public int getLayoutSize()
			{
				return layoutSize;
			}
			
			@Override
			public void setOnClickListener(OnClickListener l)
			{
				listener = l;
			}
			
			public CloseButton(Context context)
			{
				this(context, null);
			}
			
			public CloseButton(Context context, AttributeSet attrs)
			{
				this(context, attrs, 0);
			}	
			
			public CloseButton(Context context, AttributeSet attrs, int defStyle)
			{
				super(context, attrs, defStyle);
				
				// decodeFile returns null for an unreadable file, and onDraw then draws nothing.
				bmpClose = BitmapFactory.decodeFile(MadAdManager.getFileAbsPathFromUrl(MadAdManager.IMG_URL_CLOSE_FULL_BANNER));
			}
			
			@Override
			protected void onDraw(Canvas canvas)
			{
			    if (isDebugable)
			    {
			    	Log.w(TAG, "onDraw");
			    }
				
			    canvas.drawARGB(0, 255, 255, 255);
				
				if (bmpClose != null)
				{
					final Rect rectSrc = new Rect(0, 0, bmpClose.getWidth(), bmpClose.getHeight());
					// The whole close bitmap is stretched into the layoutSize square.
					final Rect rectDst = new Rect(0, 0, layoutSize, layoutSize);	 
					
					canvas.drawBitmap(bmpClose, rectSrc, rectDst, null);
				}
	
				super.onDraw(canvas);
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				if (isDebugable)
				{
					Log.w(TAG, "onMeasure");
				}
	
				// Calculate and set layout size
				layoutSize = (int) Math.max(calPixels(DEFAULT_SIZE),
											Math.min(screenWidth * ratioWithParent, screenHeight * ratioWithParent));
				
				// Measure and set layout size									
				if (isDebugable)
				{
					Log.w(TAG, "    |- layout size (w : " + layoutSize + ", h : " + layoutSize +")");
				}
					
				CloseButton.this.setMeasuredDimension(layoutSize, layoutSize);
				super.onMeasure(MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(layoutSize, MeasureSpec.EXACTLY));
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				boolean handled = true;
	
				final int action = event.getAction();
				final float x = event.getX();
				final float y = event.getY();
	
				switch (action)
				{
				case MotionEvent.ACTION_DOWN:
					isValidTouchAction = true;
					break;
					
				case MotionEvent.ACTION_MOVE:
					// A move outside the square cancels the tap; returning inside does not arm it
					// again.
					if (x < 0 || x > layoutSize
							|| y < 0 || y > layoutSize)
					{
						isValidTouchAction = false;
					}
					break;
					
				case MotionEvent.ACTION_UP:	
					if (x < layoutSize && y < layoutSize
							&& isValidTouchAction == true)
					{
						isValidTouchAction = false;
						
						if (listener != null)
						{
							listener.onClick(this);
						}
					}
					break;
					
				default:
					handled = super.onTouchEvent(event);
					break;
				}
				
				return handled;
			}
		}
		
		/**
		 * Makes one ImageView page per entry in adList, taking its bitmaps from the shared image
		 * cache by URL.
		 */
		private class AdPagerAdapter
			extends PagerAdapter
		{
			private int contentWidth = 0;
			private int contentHeight = 0;
			private Context context;
			
			public AdPagerAdapter (Context context, int contentWidth, int contentHeight)
			{
				this.context = context;
				this.contentWidth = contentWidth;
				this.contentHeight = contentHeight;
			}
			
			@Override
			public int getCount()
			{
				return adList.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position)
			{
				ImageView imageView = new ImageView(context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setLayoutParams(new AbsListView.LayoutParams(contentWidth, contentHeight));
				
				// With a frame in the cache, the content and then the frame are drawn stretched
				// over the full page into a new bitmap, so the frame lies on top. Without a cached
				// frame, the content is shown alone.
				if (adList.get(position).hasFrame())
				{
					Bitmap bmpFrame = MadAdManager.getImageCache().get(adList.get(position).getFURL());
				
					if (bmpFrame == null)
					{
						imageView.setImageBitmap(MadAdManager.getImageCache().get(adList.get(position).getCURL()));
					}
					else
					{
						Bitmap bmpContent = MadAdManager.getImageCache().get(adList.get(position).getCURL());
						// The overlay reuses the content bitmap's config, so the content must
						// already be in the cache when a frame is.
						Bitmap bmpOverlay = Bitmap.createBitmap(contentWidth, contentHeight, bmpContent.getConfig());
	
						final Rect rectContent = new Rect (0, 0, bmpContent.getWidth() - 1, bmpContent.getHeight() - 1);
						final Rect rectFrame = new Rect (0, 0, bmpFrame.getWidth() - 1, bmpFrame.getHeight() - 1);
						final Rect rectDst = new Rect (0, 0, contentWidth - 1, contentHeight - 1);
						
						Canvas canvas = new Canvas(bmpOverlay);
						canvas.drawBitmap(bmpContent, rectContent, rectDst, null);
						canvas.drawBitmap(bmpFrame, rectFrame, rectDst, null);
						
						imageView.setImageBitmap(bmpOverlay);
					}
				}
				else
				{
					// No frame
					imageView.setImageBitmap(MadAdManager.getImageCache().get(adList.get(position).getCURL()));
				}
				
				// The tag carries the position, so the shared click handler can find which ad was
				// tapped.
				imageView.setTag(position);
				imageView.setClickable(true);
			
				imageView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						if (isDebugable)
						{
							Log.w(TAG, "onClick : " + v.getTag());
						}
						
						// A tap opens the ad's target URL, logs the click, reports it and finishes
						// the activity.
						final int index = (Integer) v.getTag();
						AdInfo info = adList.get (index);
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getTURL())));
						
						MadClient.sendLogAdClick(info.getAdId());
						MadAdManager.onclickAd(adType);
						
						MadAdActivity.this.finish();
					}
				});
				
				container.addView(imageView);

				return imageView;
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object)
			{
				// instantiateItem returns the view itself as the key, so removing that object
				// removes the page.
				container.removeView((View) object);
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object)
			{
				// Pages are keyed by their own ImageView, as returned from instantiateItem.
				return view == object;
			}
			
			@Override
			public Parcelable saveState()
			{
				// No pager state is saved, so nothing is restored after recreation.
				return null;
			}
			
			@Override
			public void restoreState(Parcelable state, ClassLoader loader)
			{
			}
		}
		
		/**
		 * Shrinks pages that move off centre down to 95% and dims them to 0.6 alpha, shifting them
		 * down and toward the centre as they shrink.
		 */
		private class ZoomOutPageTransformer
			implements ViewPager.PageTransformer
		{
			private static final float MIN_SCALE = 0.95f;
		    private static final float MIN_ALPHA = 0.6f;
		    
		    // The first position seen is taken as the centred page
		    private boolean isInit = false;
		    /**
		     * Position of the first page seen, subtracted from every later position so that the
		     * page in view counts as zero.
		     */
		    private float offset = 0;
		    
		    private boolean willVisible = false;
		    
			@Override
			public void transformPage(View view, float position) 
			{
				final int pageWidth = view.getWidth();
	            final int pageHeight = view.getHeight();
	            
	            if (isInit == false)
	            {
	            	isInit = true;
	            	offset = position;
	            }
	            
	            // Example: a first position of 0.1 makes a later 1.1 into 1.0, one page to the
	            // right.
	            float pos = position - offset;
	            
				// The scale reaches its floor at 5% off centre: pos 0.02 gives 0.98, and pos 0.5
				// gives 0.95.
				float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(pos));
				float vertMargin = pageHeight * (1 - scaleFactor);
	            float horzMargin = pageWidth * (1 - scaleFactor) / 2;


				// Pages left of centre move right and pages right of centre move left, by half the
				// width lost to scaling; at scale 0.95 on an 800 px page that is 20 px.
				if (pos < 0)
				{
					view.setTranslationX(horzMargin);
				}
				else
				{
					view.setTranslationX(-horzMargin);
				}


				// Moves the page down by the whole height lost to scaling; at scale 0.95 on a 1000
				// px page that is 50 px.
				view.setTranslationY(vertMargin);

				// Scale the page down (between MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);
				
				if (isDebugable)
				{
					Log.w(TAG, "transformPage : " + pos);
				}
				 
				// Any page more than 1% off centre is dimmed, so only the settled centre page is
				// fully opaque.
				if (pos > 0.01
						|| pos < - 0.01)
				{
					view.setAlpha(MIN_ALPHA);
				}
				else
				{
					view.setAlpha(1.0f);						
				}
			}

		}
		
		
		private static final String TAG = "FULL_BANNER";
		
		/**
		 * Margins converted from dp to pixels once, when the banner is created.
		 */
		private final int LAYOUT_MARGIN = calPixels(10);
		private final int PAGE_MARGIN = calPixels(8);
		private final int PAGE_PADDING = calPixels(30);
		
		private CloseButton btnClose = null;
		
		/**
		 * One flag per ad, so each impression is logged at most once while the activity lives.
		 */
		private boolean[] isImpressed = null;
		
		private Context context;
		
		FullBanner (Context context)
		{
			this.context = context;
		}
		
		public ErrDesc build (final ViewGroup parent)
		{
			ViewPager pagerAd;

			if (adList != null)
			{
				isImpressed = new boolean[adList.size()];
				for (int i = 0; i < adList.size(); i++)
				{
					isImpressed[i] = false;
				}
			}
			
			pagerAd = new ViewPager(context);
			pagerAd.setId(generateViewId());
			// Without clipping to padding, neighbouring pages stay visible in the side padding.
			pagerAd.setClipToPadding(false);	
			pagerAd.setPageMargin(PAGE_MARGIN);
			pagerAd.setPageTransformer(false, new ZoomOutPageTransformer());
			final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// Logs the impression the first time a page is selected; MadAdManager.onShowAd
					// is called on every selection.
					if (adList != null
							&& position < adList.size()
							&& isImpressed[position] == false)
					{
						isImpressed[position] = true;
						
						MadClient.sendLogAdImp(adList.get(position).getAdId());
					}
					
					MadAdManager.onShowAd(adType);
					
					if (isDebugable)
					{
						Log.w(TAG, "onPageSelected : " + position);
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					if (btnClose != null)
					{
						// Alpha 4p(p - 1) + 1 is 1 at offsets 0 and 1 and 0 halfway, so the button
						// fades out during a swipe and back in; an offset of 0.25 gives 0.25.
						btnClose.setAlpha(4 * positionOffset * (positionOffset - 1) + 1);
					}
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			};
			pagerAd.addOnPageChangeListener(pageChangeListener);
				
			final int width, height, margin;
			// Portrait: the page width is the screen width less twice the three margins, and the
			// height follows the FULL_BANNER_P aspect. At 1080 px and density 3, (30 + 24 + 90) x
			// 2 = 288, which leaves 792 px.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				float ratio;
				width = screenWidth - (LAYOUT_MARGIN + PAGE_MARGIN + PAGE_PADDING) * 2;
				ratio = (float) width / AdType.FULL_BANNER_P.getWidth();
				height = (int) (AdType.FULL_BANNER_P.getHeight() * ratio);
				
				pagerAd.setPadding(PAGE_PADDING, 0, PAGE_PADDING, 0);
				
				pagerAd.setAdapter(new AdPagerAdapter(context, width, height));
			}
			else
			{
				float ratio;
				// Landscape: the height is fixed first and the width follows the FULL_BANNER_L
				// aspect. The side padding centres one page, for example (1920 - width - 60) / 2
				// at density 3.
				height = screenHeight - (LAYOUT_MARGIN + PAGE_PADDING) * 2;
				ratio = (float) height / AdType.FULL_BANNER_L.getHeight();
				width = (int) (AdType.FULL_BANNER_L.getWidth() * ratio);
				
				margin = (screenWidth - width - (LAYOUT_MARGIN * 2)) / 2;
				pagerAd.setPadding(margin, 0, margin, 0);
				
				pagerAd.setAdapter(new AdPagerAdapter(context, width, height));
			}
					
			// Starts on the middle ad: three ads give index 1, four give 2, one gives 0. adList is
			// non-null here, because onCreate finishes before building when a banner type has no
			// list.
			pagerAd.setCurrentItem(adList.size() / 2);
			// The pager reports no selection of the page it is on already, the only one of one ad.
			if (adList.size() == 1) pageChangeListener.onPageSelected(0);
			
			// The pager's height is fixed to the page height and it is centred in the parent,
			// which the close button's position below relies on.
			RelativeLayout.LayoutParams pagerLayoutParam =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, height);
			pagerLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			pagerLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			pagerLayoutParam.setMargins(LAYOUT_MARGIN, 0, LAYOUT_MARGIN, 0);
		
			
			btnClose = new CloseButton(context);
			int btnCloseSize = (int) Math.max(calPixels(CloseButton.DEFAULT_SIZE),
					Math.min(screenWidth * CloseButton.ratioWithParent, screenHeight * CloseButton.ratioWithParent));
			final RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			// Puts the button's centre on the page's top-right corner. Example: screen width 1080,
			// page width 792 and button 108 give a left margin of 144 + 792 - 54 = 882.
			int leftMargin = (MadAdActivity.this.screenWidth - width) / 2 + width - btnCloseSize / 2;
			int topMargin = (MadAdActivity.this.screenHeight - height) / 2 - btnCloseSize / 2;
			btnParams.setMargins(leftMargin, topMargin, 0, 0);
			
			btnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Reports the closing before finishing the activity.
					MadAdManager.onCloseFullBanner();
					MadAdActivity.this.finish();			
				}
			});
			
			parent.addView(pagerAd, pagerLayoutParam);
			parent.addView(btnClose, btnParams);
				
			return ErrDesc.ERR_SUCCESS;
		}
	}
	
	
	/**
	 * Static, so one setIsDebugable call switches logging for every instance; every Log call in
	 * this class checks it.
	 */
	private static boolean isDebugable = false;
		
	private static final String TAG = "ACTIVITY_FULL_SCREEN";
	
	/**
	 * Heights in pixels, picked by density bucket in onCreate.
	 */
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	
	
	static void setIsDebugable(boolean isDebugAble)
	{
		MadAdActivity.isDebugable = isDebugAble;
	}

	private static final AtomicInteger nextGeneratedId = new AtomicInteger(1);
	
	/**
	 * Hands out ids from a shared counter without locks. If another thread moves the counter
	 * between get and compareAndSet, the swap fails and the loop retries. Ids stay within
	 * 1..0x00ffffff, and after 0x00ffffff the counter wraps to 1.
	 */
	private static int generateViewId()
	{
		for (;;)
		{
			final int result = nextGeneratedId.get();
			
			int newValue = result + 1;
			if (newValue > 0x00ffffff)
			{
				newValue = 1; // Roll over to 1, not 0.
			}
			
			if (nextGeneratedId.compareAndSet(result, newValue))
			{
				return result;
			}
		}
	}

	
	// Informations
	private int statusBarHeight = 0;
	
	private String appId = null;
	private AdType adType = null;
	/**
	 * Only one of adList and videoAdInfo is read from the bundle, depending on the ad type.
	 */
	private ArrayList<AdInfo> adList = null;
	private VideoAdInfo videoAdInfo = null;
	
	private boolean isVideoAd = false;
	
	// Layouts
	private VideoAd videoAd = null;
	private FullBanner fullBanner = null;
	
	/**
	 * Full display size in pixels; from API 17 getRealSize also counts the area that system bars
	 * take.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{	
		// Get screen size
		DisplayMetrics dm = new DisplayMetrics(); 
		Point size = new Point();
		
		try
		{
			if (Build.VERSION.SDK_INT >= 17)
			{
				this.getWindowManager().getDefaultDisplay().getRealSize(size);
				
				screenWidth = size.x;
				screenHeight = size.y;
			}
			else
			{
				this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				screenWidth = dm.widthPixels;
				screenHeight = dm.heightPixels;
			}
		}
		catch (NoSuchMethodError e)
		{
			// The fallback fills dm, so the density switch below also sees real metrics in this
			// case.
			Log.i("error", "it can't work");
			
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}
		
		// hide title, must before call super.onCreate
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
	    // Set full screen, must before call super.onCreate
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		
		// caculate status bar height
		switch (dm.densityDpi)
		{
		case DisplayMetrics.DENSITY_LOW:
			statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
			break;
			
		case DisplayMetrics.DENSITY_MEDIUM:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
			
		case DisplayMetrics.DENSITY_HIGH:
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
			
		default:
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
		}
		
		// Get parameter
		Bundle bundle = getIntent().getExtras();
		
		// Both values are needed; without either of them the activity finishes before building
		// anything.
		adType = bundle.getParcelable("AdType");
		appId = getIntent().getStringExtra("AppId");
		
		if (adType == null
				|| appId == null)
		{
			finish ();
			return;
		}
		
		if (adType.equals(AdType.VIDEO_P) == true
				|| adType.equals(AdType.VIDEO_L) == true)
		{
			videoAdInfo = bundle.getParcelable("VideoAdInfo");
		}
		else if (adType.equals(AdType.FULL_BANNER_P) == true
				|| adType.equals(AdType.FULL_BANNER_L) == true)
		{
			adList = bundle.getParcelableArrayList("AdList");
		}
		else
		{
			// An unknown type does not return here; adList and videoAdInfo both stay null, so the
			// check below finishes and returns.
			finish();
		}
		
		if (isDebugable)
		{
			Log.w(TAG, "MadFullScreenActivity - onCreate : " + adType.toString());
		}
		
		if (adList == null
				&& videoAdInfo == null)
		{
			if (isDebugable)
			{
				Log.d(TAG, "    |- there is no ad info!!!!!!!");
			}
			
			finish ();
			return;
		}
		
		// View Layout
		RelativeLayout baseLayout = new RelativeLayout(this);
		
		final int currOrientation = getResources().getConfiguration().orientation;
		if (isDebugable)
		{
			Log.d(TAG, "    |- curr orientation : " + currOrientation);
		}
		boolean willChangeOrientation = false;
		
		if (adType.equals(AdType.FULL_BANNER_P) == true
				|| adType.equals(AdType.FULL_BANNER_L) == true)
		{
			// A translucent black backdrop lets the app behind show through around the banner
			// pages.
			baseLayout.setBackgroundColor(0x55000000);
			
			// When the current orientation does not match the type, only the orientation is
			// requested, and nothing is built or set as content in this pass; building happens in
			// an onCreate that runs in the matching orientation.
			if (adType.equals(AdType.FULL_BANNER_P) == true 
					&& currOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				willChangeOrientation = true;
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				if (isDebugable)
				{
					Log.d(TAG, "    |- will change orientation by portrait");
				}
			}
			else if (adType.equals(AdType.FULL_BANNER_L) == true 
					&& currOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				willChangeOrientation = true;
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				
				if (isDebugable)
				{
					Log.d(TAG, "    |- will change orientation by landscape");
				}
			}
			
			if (willChangeOrientation == false)
			{
				if (isDebugable)
				{
					Log.d(TAG, "    |- full banner buld");
				}
				
				fullBanner = new FullBanner(this);
				fullBanner.build(baseLayout);
			}
			
			// Set even when building was skipped; the lifecycle methods also check that videoAd is
			// non-null.
			isVideoAd = false;
		}
		else if (adType.equals(AdType.VIDEO_P) == true
				|| adType.equals(AdType.VIDEO_L) == true)
		{
			baseLayout.setBackgroundColor(0xff000000);
			
			if (adType.equals(AdType.VIDEO_P) == true 
					&& currOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				willChangeOrientation = true;
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				if (isDebugable)
				{
					Log.d(TAG, "    |- will change orientation by portrait");
				}
			}
			else if (adType.equals(AdType.VIDEO_L) == true 
					&& currOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				willChangeOrientation = true;
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				
				if (isDebugable)
				{
					Log.d(TAG, "    |- will change orientation by landscape");
				}
			}
			
			if (willChangeOrientation == false)
			{				
				if (isDebugable)
				{
					Log.d(TAG, "    |- video url : " + videoAdInfo.getVURL());
				}
				
				// Build view
				videoAd = new VideoAd(this);
				videoAd.build(baseLayout);
			}
			
			isVideoAd = true;
		}
		else
		{
			if (isDebugable)
			{
				Log.d(TAG, "    \uc878\ub77c \uc774\uc0c1\ud568!~!!!!!!!!!! ");
			}
		}
		
		
		// Set fullscreen
		if (willChangeOrientation == false)
		{
			// Adds flags by API level to the current ones: hide navigation from 14, hide the
			// status bar from 16, and immersive sticky from 19, which keeps the bars hidden after
			// a swipe briefly shows them.
			int uiOption = getWindow().getDecorView().getSystemUiVisibility();
			if (Build.VERSION.SDK_INT >= 14)
			{
				uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			
			if (Build.VERSION.SDK_INT >= 16)
			{
				uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			
			if (Build.VERSION.SDK_INT >= 19)
			{
				uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			
			getWindow().getDecorView().setSystemUiVisibility(uiOption);
			setContentView(baseLayout,
							new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if (isVideoAd == true
				&& videoAd != null)
		{
			// Reuses the pause path to cancel the countdown timer and stop playback when the
			// activity goes away.
			videoAd.onPause();
		}
			
		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		if (isVideoAd == true
				&& videoAd != null)
		{
			videoAd.onPause();
		}
		
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		if (isVideoAd == true
				&& videoAd != null)
		{
			// VideoAd.onResume does nothing; playback picks up again only through onPrepared,
			// which seeks to the saved pauseTime.
			videoAd.onResume();
		}
		
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is ignored for video ads, so only the control button can close them; for banners
		// the activity finishes and the closing is reported.
		if (isVideoAd == false)
		{
			super.onBackPressed();
			
			MadAdManager.onCloseFullBanner();
		}
	}
	
	private int calPixels (int value)
	{
		float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels, rounded to nearest: 5 dp at density 2.625 gives 13.125 + 0.5,
		// which is cut to 13.
		return (int) (value * scale + 0.5f);
	}
	
}
