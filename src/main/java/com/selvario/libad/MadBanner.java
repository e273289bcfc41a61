/*
 * An ImageView that shows one banner ad at a time and keeps replacing it. init registers a
 * connectivity observer once, records the app id and type, and calls loadAd. loadAd sends a
 * request only when the view is initialised, laid out, visible, focused, at least 320x50 px and
 * has no request in flight, which the hasReq flag tracks. MadClient answers through onNewAd or
 * onError. onNewAd fetches the image, promotes the pending target URL and id once the image
 * arrives, and schedules loadAdTask again after the ad's interval. Focus changes, size changes,
 * connectivity and a soft-keyboard layout listener all re-enter loadAd, and a tap opens the
 * current target URL.
 */
package com.selvario.libad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MadBanner extends ImageView implements MadClient.reqAdReceiver {
    static final String TAG = "BANNER";
    /**
     * Shared by every banner. setIsDebugable sets it, and it gates every log line.
     */
    private static boolean isDebugable = false;
    /**
     * Each banner registers its own connectivity observer, once, in its first init.
     */
    private boolean isInitCommFunction = false;
    /**
     * Kept so onDetachedFromWindow can remove it and onAttachedToWindow can add it again.
     */
    private Observer networkObserver = null;

    private Context context = null;
    private AdType adType = AdType.SMART_BANNER;
    /**
     * Target URL and ad id of the ad on screen, used by clicks. The temp pair holds the next ad
     * until its image loads, so a failed image leaves the old ad clickable.
     */
    private String currTargetUrl = null, currAdId = "";
    private String tempTargetUrl = null, tempAdId = "";
    /**
     * Set when loadAd met a zero-size view. onSizeChanged then calls loadAd once and clears it.
     */
    private boolean willForceReload = false;
    /**
     * Mirrors window focus from onWindowFocusChanged. loadAd skips the request while it is false.
     */
    private boolean isVisible = true;
    /**
     * Set by a successful init. Until then, loadAd goes no further than installing the keyboard
     * listener.
     */
    private boolean isInit = false;
    /**
     * True while a request to MadClient is outstanding. It is cleared by onNewAd, onError, an
     * image failure, an unsupported type, or the observer seeing the network turn good.
     */
    private boolean hasReq = false;
    /**
     * Once layout() has run, onMeasure returns the last layout size instead of the ad type's size.
     */
    private boolean hasUserLayoutSetting = false;
    /**
     * The task loads only when the network condition is good; otherwise the tick is dropped and
     * the banner's connectivity observer loads again once the network is good.
     */
    private Runnable loadAdTask = new Runnable() {
        @Override
        public void run() {
            if (MadAdManager.getNetCondition() == MadAdManager.NET_COND_GOOD) {
                loadAd();
            } else {
                if (isDebugable) Log.w(TAG, "Skip call loadAD by bad network status!");
            }
        }
    };

    /**
     * The keyboard listener is attached at most once, by the first loadAd that gets past the
     * in-flight and zero-size checks.
     */
    private boolean isInitObserver = false;
    /**
     * Set while an open keyboard hides the banner, so the first layout after the keyboard closes
     * shows it and loads again.
     */
    private boolean isWillLoadAdBySoftKeyboard = false;
    private int userLayoutWidth = 0, userLayoutHeight = 0;

    public MadBanner(Context context) {
        super(context);
        this.context = context;
        initView(null, 0);
    }

    public MadBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs, 0);
    }

    public MadBanner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(attrs, defStyle);
    }

    static void setIsDebugable(boolean isDebugable) {
        MadBanner.isDebugable = isDebugable;
    }

    private void initView(AttributeSet attrs, int defStyle) {
        super.setClickable(true);
        super.setVisibility(VISIBLE);
        this.setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setPadding(0, 0, 0, 0);

        // Reads appID and adType from XML attributes in the namespace below. An appID in XML
        // triggers init, so a banner declared in XML starts loading without code.
        if (attrs != null) {
            final String namespace = "http://schemas.android.com/apk/com.madpic.libad";
            String tempAppId = attrs.getAttributeValue(namespace, "appID");
            String tempAdType = attrs.getAttributeValue(namespace, "adType");

            if (tempAdType != null) {
                // Accepts names or the numeric codes 1, 2 and 3. Any other value falls back to
                // SMART_BANNER without calling setAdType.
                if (tempAdType.compareTo("BANNER") == 0 ||
                        tempAdType.compareTo("1") == 0) {
                    setAdType(AdType.BANNER);
                } else if (tempAdType.compareTo("LARGE_BANNER") == 0 ||
                        tempAdType.compareTo("2") == 0) {
                    setAdType(AdType.LARGE_BANNER);
                } else if (tempAdType.compareTo("SMART_BANNER") == 0 ||
                        tempAdType.compareTo("3") == 0) {
                    setAdType(AdType.SMART_BANNER);
                } else {
                    adType = AdType.SMART_BANNER;
                }
            }

            if (tempAppId != null) {
                // A value starting with @ is a resource reference: the rest is parsed as an
                // integer string-resource id, and a non-numeric rest throws NumberFormatException.
                if (tempAppId.startsWith("@")) {
                    tempAppId = tempAppId.substring(1);
                    tempAppId = context.getString(Integer.parseInt(tempAppId));
                }

                this.init(adType, tempAppId);
            }

            if (isDebugable) Log.w(TAG, "initView - appID : " + tempAppId + ", adType :" + tempAdType);
        }
    }

    public ErrDesc init(String appID) {
        // A null type keeps the current adType, because init skips the type check when the type is
        // null.
        return init(null, appID);
    }

    public ErrDesc init(AdType adType, String appID) {
        if (!isInitCommFunction) {
            isInitCommFunction = true;

            // Skipped in the layout editor. When the network turns good, the observer clears
            // hasReq, so a request lost to the outage cannot block reloads, and then posts
            // loadAdTask 100 ms later.
            if (!isInEditMode()) {
                MadAdManager.NetworkChangeReceiver.getInstance();
                MadAdManager.NetworkChangeReceiver.getObservable().addObserver(networkObserver = new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        if (isDebugable)
                            Log.w(TAG, "Mad Banner : onReceive CONNECTIVITY_CHANGE");

                        if (MadAdManager.getNetCondition() == MadAdManager.NET_COND_GOOD) {
                            hasReq = false;
                            if (isDebugable) Log.w(TAG, "    |- will call loadAd()");
                            MadBanner.this.postDelayed(loadAdTask, 100);
                        }
                    }
                });
            }
        }

        // This check comes after the observer registration, so a null appID still leaves the
        // observer registered.
        if (appID == null) {
            MadAdManager.onFailToInit(ErrDesc.ERR_INVALID_APP);

            return ErrDesc.ERR_INVALID_APP;
        }

        // The type is stored before the support check, so an unsupported type stays in adType even
        // though init returns an error.
        if (adType != null) {
            this.adType = adType;

            if (adType != AdType.BANNER &&
                    adType != AdType.LARGE_BANNER &&
                    adType != AdType.SMART_BANNER) {
                MadAdManager.onFailToReceiveAd(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE);

                return ErrDesc.ERR_NOT_SUPPORT_AD_TYPE;
            }
        }

        // Drops any pending scheduled reload before the immediate loadAd below.
        removeCallbacks(loadAdTask);

        if (!isInEditMode()) { // Ignore when in layout view
            MadAdManager.initCommFunction(context, appID);
        }

        isInit = true;

        if (!isInEditMode()) { // Ignore when in layout view
            loadAd();
        } else {
            // In the layout editor, the view is only painted a solid color to mark its area.
            setBackgroundColor(0xff550033);
        }

        MadAdManager.onInit(this.adType);

        return ErrDesc.ERR_SUCCESS;
    }

    /**
     * Checks run in this order: request in flight, zero size, keyboard listener setup, init,
     * visibility, window focus, minimum area. A request is sent, and hasReq set, only after all of
     * them pass. Each skip relies on a later event, such as a size change, focus, the keyboard
     * closing, the network or the scheduled task, to call again.
     */
    public void loadAd() {
        if (isDebugable) {
            Log.w(TAG, "loadAd from " + Thread.currentThread().getStackTrace()[3].getMethodName());
        }

        if (hasReq) {
            if (isDebugable) {
                Log.w(TAG, "    |- Skipped by hasReq is true");
            }
        } else if (getWidth() == 0 && getHeight() == 0) {
            if (isDebugable) Log.w(TAG, "    |- Skipped by view Size (will recall by onSizeChanged())");
            willForceReload = true;
        } else {
            if (!isInitObserver) {
                if (!isInEditMode()) { // Ignore when in layout view
                    // Casts context to Activity and watches the first child of the content root.
                    ViewGroup viewGroup = ((Activity)context).findViewById(android.R.id.content);
                    final View activityRootView = viewGroup.getChildAt(0);
                    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        private final int DefaultKeyboardDP = 100;
                        // 48dp more on API 21 and later
                        private final int EstimatedKeyboardDP = DefaultKeyboardDP + ((Build.VERSION.SDK_INT >= 21) ? 48 : 0);
                        private Rect r = new Rect();
                        private boolean wasOpened = false;

                        @Override
                        public void onGlobalLayout() {
                            int estimatedKeyboardHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, EstimatedKeyboardDP, activityRootView.getResources().getDisplayMetrics());
                            activityRootView.getWindowVisibleDisplayFrame(r);
                            // Root height minus the visible frame height estimates the keyboard
                            // height. At density 2.0 on API 21 and later, the threshold is 148 dp,
                            // which is 296 px.
                            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                            boolean isShown = heightDiff >= estimatedKeyboardHeight;

                            // When the keyboard opens, the banner is hidden and the pending reload
                            // cancelled. On the first layout after it closes, the banner is shown
                            // and loads at once.
                            if (isShown) { // show
                                isWillLoadAdBySoftKeyboard = true;
                                setVisibility(INVISIBLE);
                                removeCallbacks(loadAdTask);
                            } else if (isWillLoadAdBySoftKeyboard) {
                                isWillLoadAdBySoftKeyboard = false;
                                setVisibility(VISIBLE);
                                MadBanner.this.loadAd();
                            }
                            wasOpened = isShown;
                        }
                    });
                }

                isInitObserver = true;
            }

            if (isInit) {
                if (this.getVisibility() == INVISIBLE) {
                    if (isDebugable) Log.w(TAG, "    |- Skipped by view visibility)");
                } else if (!isVisible) {
                    if (isDebugable)
                        Log.w(TAG, "    |- Skipped by window focus (will recall by onWindowFocusChanged())");
                } else if (getWidth() < 320 || getHeight() < 50) {
                    if (isDebugable) Log.w(TAG, "    |- Not enough layout area");
                    MadAdManager.onFailToInit(ErrDesc.ERR_NOT_ENOUGH_AREA);
                } else {
                    hasReq = true;
                    // The next reload is scheduled only from onNewAd or onError, so any pending
                    // one is dropped here.
                    removeCallbacks(loadAdTask);

                    if (adType.equals(AdType.BANNER)) {
                        MadClient.reqAd("Banner_N", this);
                    } else if (adType.equals(AdType.LARGE_BANNER)) {
                        MadClient.reqAd("Banner_L", this);
                    } else if (adType.equals(AdType.SMART_BANNER)) {
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                            // Pick the 320- or 360-wide layout closest to the view's aspect
                            float ratio = getHeight() / 50f;
                            // Example: a 1080x150 px view gives a ratio of 3.0, with distances
                            // |1080-960|=120 and |1080-1080|=0, so Banner_S_2 is requested.
                            if (Math.abs(getWidth() - 320f * ratio) < Math.abs(getWidth() - 360f * ratio)) {
                                if (isDebugable) Log.w(TAG, "    |- Banner_S_1");
                                MadClient.reqAd("Banner_S_1", this);
                            } else {
                                if (isDebugable) Log.w(TAG, "    |- Banner_S_2");
                                MadClient.reqAd("Banner_S_2", this);
                            }
                        } else {
                            // Landscape picks by width-to-height ratio. For example, 2000x130 px
                            // (about 15.4) requests Banner_S_3, and 1500x150 px (10) requests
                            // Banner_S_4.
                            if ((float)getWidth() / getHeight() > 14.0f) {
                                if (isDebugable) Log.w(TAG, "    |- Banner_S_3");
                                MadClient.reqAd("Banner_S_3", this);
                            } else {
                                if (isDebugable) Log.w(TAG, "    |- Banner_S_4");
                                MadClient.reqAd("Banner_S_4", this);
                            }
                        }
                    } else {
                        if (isDebugable) Log.w(TAG, "loadAd(Not supported size)");
                        // Cleared again so an unsupported type cannot block later requests.
                        hasReq = false;
                    }
                }
            } else {
                if (isDebugable) Log.w(TAG, "    |- Skipped by waiting initialization)");
            }
        }
    }

    public ErrDesc setAdType(AdType adType) {
        removeCallbacks(loadAdTask);

        // Compared by reference, so an equal but separate AdType instance is rejected. On success,
        // it loads at once, though loadAd may skip until init has run.
        if (adType != AdType.BANNER &&
                adType != AdType.LARGE_BANNER &&
                adType != AdType.SMART_BANNER) {
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE);

            return ErrDesc.ERR_NOT_SUPPORT_AD_TYPE;
        }

        this.adType = adType;

        loadAd();

        return ErrDesc.ERR_SUCCESS;
    }

    public AdType getAdType() {
        return this.adType;
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);

        // After this, onMeasure returns the size assigned here, so the ad type's size only decides
        // measurements before the first layout.
        hasUserLayoutSetting = true;
        userLayoutWidth = r - l;
        userLayoutHeight = b - t;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0, height = 0;

        if (!hasUserLayoutSetting) {
            // Before any layout, the size comes from the ad type in px. For example, BANNER at
            // density 2.0 asks for 640x100, and resolveSize then fits that to the parent's spec.
            if (adType != null) {
                width = adType.getWidthInPixels(getContext());
                height = adType.getHeightInPixels(getContext());
            }

            width = View.resolveSize(Math.max(width, getSuggestedMinimumWidth()),
                    widthMeasureSpec);

            height = View.resolveSize(Math.max(height, getSuggestedMinimumHeight()),
                    heightMeasureSpec);

        } else {
            width = userLayoutWidth;
            height = userLayoutHeight;
        }

        if (isDebugable) Log.w(TAG, "onMeasure(" + width + " x "  + height + " )");

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The observable ignores an observer that it holds already.
        if (networkObserver != null) MadAdManager.NetworkChangeReceiver.getObservable().addObserver(networkObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The observable is static, so the observer it holds would keep this banner and its
        // Activity alive.
        MadAdManager.NetworkChangeReceiver.getObservable().deleteObserver(networkObserver);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isDebugable) Log.w(TAG, "onSizeChanged(" + w + "," + h + "," + oldw + "," + oldh + ")");

        // Runs the deferred load once the view has a size. loadAd then sees the new non-zero width
        // and height.
        if (willForceReload) {
            if (isDebugable) Log.w(TAG, "    |- Call loadAd()");
            loadAd();
            willForceReload = false;
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (isDebugable) Log.w(TAG, "onWindowFocusChanged(" + hasWindowFocus + ")");

        // Losing focus cancels the pending reload. Regaining focus requests at once instead of
        // waiting out the interval.
        isVisible = hasWindowFocus;

        if (isVisible) {
            if (isDebugable) Log.w(TAG, "    |- Call loadAd()");
            loadAd();
        } else {
            removeCallbacks(loadAdTask);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With a bad network condition, taps get plain view handling and no link is opened.
        if (MadAdManager.getNetCondition() == MadAdManager.NET_COND_BAD) {
            if (isDebugable) Log.w(TAG, "onTouchEvent : skipped by net status is bad");
            return super.onTouchEvent(event);
        }

        // Only an ACTION_UP inside the view bounds counts as a click. It opens the current target
        // URL, logs the click and notifies the manager.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getX() >= 0 && event.getX() < this.getWidth() &&
                    event.getY() >= 0 && event.getY() < this.getHeight()) {
                if (currTargetUrl != null && currAdId != null) {
                    if (isDebugable) Log.w(TAG, "onTouchEvent : currTargetUrl(" + currTargetUrl + ")");
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(currTargetUrl)));
                    MadClient.sendLogAdClick(currAdId);
                    MadAdManager.onclickAd(adType);
                } else {
                    return super.onTouchEvent(event);
                }
            }
        }

        // For MOVE, super is not called and false is returned. Other actions go to the default
        // ImageView handling.
        return (event.getAction() != MotionEvent.ACTION_MOVE && super.onTouchEvent(event));
    }

    @Override
    public void onNewAd(ArrayList<AdInfo> adList) {
        // Only the first entry of the list is used, so the list must hold at least one ad.
        tempTargetUrl = adList.get(0).getTURL();
        tempAdId = adList.get(0).getAdId();
        // Cleared before the image download, so the next scheduled reload can run even while the
        // image is still loading.
        hasReq = false;

        MadClient.sendLogAdReq(tempAdId);
        MadAdManager.onReceiveAd(adType);
        MadClient.getBitmap(adList.get(0).getCURL(), new MadClient.GetImageResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String reqUrl, Bitmap bmp) {
                // The bitmap is applied through post, so setImageBitmap runs on the view's UI
                // thread.
                MadBanner.this.post(new imageUpdate(bmp));

                // The pending URL and id become current only once the image has arrived, so taps
                // keep opening the ad that was displayed.
                MadBanner.this.currTargetUrl = MadBanner.this.tempTargetUrl;
                MadBanner.this.currAdId = MadBanner.this.tempAdId;

                MadClient.sendLogAdRcv(MadBanner.this.currAdId);

                MadAdManager.onShowAd(MadBanner.this.adType);
            }

            @Override
            public void onFailure(int statusCode, String reqUrl, Throwable throwable) {
                MadBanner.this.hasReq = false;
                MadClient.sendLogAdErr(MadBanner.this.tempAdId, MadClient.AD_SERVER_ERR_NO_AD_CONTENT);
                MadAdManager.onFailToReceiveAd(ErrDesc.ERR_RES_NOT_FOUND);
            }
        });

        // The interval is in seconds, with a floor of 5. An interval of 30 reloads after 30 s, and
        // 0 or 3 reloads after 5 s. The reload is scheduled whether or not the image later loads.
        int delay = Math.max(5, adList.get(0).getInterval());

        this.postDelayed(loadAdTask, 1000 * delay);
    }

    @Override
    public void onError(Throwable e) {
        // Clears the in-flight flag and tries again after the shortest reload interval, 5 seconds.
        hasReq = false;
        this.postDelayed(loadAdTask, 1000 * 5);
        e.printStackTrace();
    }

    /**
     * Applies a bitmap and logs an impression for whichever ad id is current when it runs.
     */
    private class imageUpdate implements Runnable {
        private Bitmap bmp;

        public imageUpdate(Bitmap bmp) {
            this.bmp = bmp;
        }

        @Override
        public void run() {
            setImageBitmap(bmp);
            MadClient.sendLogAdImp(MadBanner.this.currAdId);
        }
    }
}
