package com.selvario.libad;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RelativeLayout;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
* Proxy class for user application.<br>
*
* - Init ad library uses <i>initFullBanner</i> function.<br>
* - Show full banner ad uses <i>showFullBanner</i> function.<br>
*/

public class MadAdManager {
    final static String IMG_URL_SOUND_ON = "https://ad-dist.example:8187/img/sound_on.png";
    final static String IMG_URL_SOUND_OFF = "https://ad-dist.example:8187/img/sound_off.png";
    final static String IMG_URL_CLOSE_FULL_BANNER = "http://ad-dist.example/img/close_btn.png";
    private static final String MAD_SDK_PREF = "MAD_SDK_PREF";
    private static final String MAD_PREF_IS_FIRST_LAUNCHING = "MAD_PREF_IS_FIRST_LAUNCHING";

    /**
     * Never assigned in this class, since setIsDebugable ignores its argument, so every log
     * guarded by isDebugable is skipped. The unguarded Log.d and Log.e calls still print.
     */
    private static boolean isDebugable = false ;
    private final static String TAG = "MAD_AD_MANAGER";

    private static MadEventListener _listener = null ;

    private static ErrDesc _lastErr = ErrDesc.ERR_SUCCESS ;

    private static String _appId = null ;
    private static boolean _isInitCommFunction = false ;

    private static boolean _isInitFullBanner = false ;
    private static AdType _adTypeFullBanner = AdType.FULL_BANNER_P ;
    private static ArrayList<AdInfo> fullBannerAdInfoList = null ;
    private static boolean _isPreparedImage = false ;
    private static boolean _hasReqAdList = false ;
    private static ImageCache _imageCache = null ;

    private static boolean _isInitVideoAd = false ;
    private static AdType _adTypeVideoAd = AdType.VIDEO_P ;
    private static VideoAdInfo _videoAdInfo = null ;

    private final static int NETWORK_TYPE_WIFI = -1 ;

    public final static int NET_COND_BAD = 0 ;
    public final static int NET_COND_GOOD = 1 ;

    private static int _netCondition = NET_COND_BAD ;

    private static boolean wasSendLogAppExec = false ;

    /** application event listener interface */
    public interface MadEventListener {
        /**
         * Init result callback method<br>
         *
         * - call when initiate ad library successfully<br>
         * - can show ad in this point<br>
         *
         * @param type AdType enumeration value<br>
         */
        void onInit(AdType type) ;

        /**
         * Init result callback method<br>
         *
         * - call when initialize ad library failed<br>
         * - must wait notify this<br>
         *
         * @param err ErrDesc enumeration value<br>
         */
        void onFailToInit(ErrDesc err) ;

        /**
         * Full banner ad request responser<br>
         *
         * - call when new full banner ad up to date<br>
         * - can show ad in this point<br>
         *
         * @param type AdType enumeration value<br>
         */
        void onReceiveAd(AdType type) ;

        /**
         * Full banner ad was shown responser<br>
         *
         * - call when full banner ad was shown<br>
         * - you can close full banner ad<br>
         *
         * @param type AdType enumeration value<br>
         */
        void onShowAd(AdType type) ;

        /**
         * Full banner ad was clicked responser<br>
         *
         * - call when user clicked full banner<br>
         *
         * @param type AdType enumeration value<br>
         */
        void onclickAd(AdType type) ;

        /**
         * Full banner ad request fail responser<br>
         *
         * - call when requset ad failed<br>
         * - show ad will show old image<br>
         *
         * @param err ErrDesc enumeration value<br>
         */
        void onFailToReceiveAd(ErrDesc err) ;

        /**
         * Full banner ad's close button pushed responser<br>
         *
         * - call when full banner close button pushed<br>
         * - you can remove full banner view<br>
         */
        void onCloseFullBanner() ;

        /**
         * video ad's close button pushed responser<br>
         *
         * - call when video ad close button pushed<br>
         */
        void onCloseVideAd() ;
    }

    /**
     * Set ad event listener to variable<br>
     *
     * <pre>
     *
     * // in activity code
     * public void onCreate(Bundle savedInstanceState) {
     *   // ...
     *
     *   // Set MadManager Event Listener
     *   MadAdManager.setListener(new MadEventListener() {
     *       ...
     *   });
     * }
     * </pre>
     *
     * @param l instance of MadEventListener<br>
     */
    public static void setListener(MadEventListener l) {
        // Replaces any previous listener; passing null turns the callbacks off.
        _listener = l ;
    }

    static ImageCache getImageCache() {
        return _imageCache ;
    }

    /**
     * Debug mode switch<br>
     *
     * @param debugable debug flag; the value is ignored<br>
     */
    public static void setIsDebugable(boolean debugable) {
    }

    //
    // Network communication

    private static boolean getNetConnectStatus(Context context) {
        boolean status = false;

        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network, getActiveNetworkInfo returns null. The resulting exception
            // is caught and false is returned.
            status = manager.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (Exception e) {}

        if (isDebugable) {
            Log.w(TAG, "getNetConnectStatus : " + String.valueOf(status));
        }

        return status;
    }

    /**
     * Returns the network type shifted into the upper 16 bits, plus a rough speed in the lower 16
     * bits. The speed is Mbps for WiFi and a table value for mobile, and the result is 0 when no
     * network is active. WiFi uses type -1, which makes the packed value negative, so readers must
     * mask with 0xffff instead of comparing the whole int. The speed must stay below 65536 or it
     * spills into the type bits.
     */
    private static int getNetBandwidth(Context context) {
        int bandwidth = 0 ;
        int type = 0 ;

        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            // No connected network
        } else {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = NETWORK_TYPE_WIFI ;

                WifiManager wifimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiinfo = wifimanager.getConnectionInfo();

                bandwidth = wifiinfo.getLinkSpeed();
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                type = mTelephonyManager.getNetworkType() ;

                switch (type) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN: bandwidth = 0; break;
                    case TelephonyManager.NETWORK_TYPE_GPRS: bandwidth = 0; break;
                    case TelephonyManager.NETWORK_TYPE_EDGE: bandwidth = 2; break;
                    case TelephonyManager.NETWORK_TYPE_UMTS: bandwidth = 16; break;
                    case TelephonyManager.NETWORK_TYPE_CDMA: bandwidth = 0; break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0: bandwidth = 2; break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A: bandwidth = 3; break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT: bandwidth = 0; break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA: bandwidth = 21; break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA: bandwidth = 6; break;
                    case TelephonyManager.NETWORK_TYPE_HSPA: bandwidth = 21; break;
                    case TelephonyManager.NETWORK_TYPE_IDEN: bandwidth = 0; break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B: bandwidth = 5; break;
                    case TelephonyManager.NETWORK_TYPE_LTE: bandwidth = 100; break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD: bandwidth = 100; break;
                    default: bandwidth = 0; break;
                }
            }
        }

        if (isDebugable) {
            Log.w(TAG, "getNetBandwidth : Type(" + String.valueOf(type) + "), Bandwidth(" + String.valueOf(bandwidth) + ")");
        }

        // upper 16 bits: network type, lower 16 bits: bandwidth
        return( (type<<16) + bandwidth );
    }

    public static boolean isInitFullBanner() {
        return _isInitFullBanner ;
    }

    public static boolean isInitVideoAd() {
        return _isInitVideoAd ;
    }

    //
    // public interface

    public static int getNetCondition() {
        return _netCondition ;
    }

    /**
     * Shared setup for both ad kinds. Returns true only on the first call and false on every later
     * one.
     */
    static boolean initCommFunction(Context context, String appId) {
        boolean status = true;

        // MadClient.init runs on every call. A later init with another appId still reaches
        // MadClient, even though the one-time setup below is skipped.
        MadClient.init(context, appId);

        if (_isInitCommFunction == false) {
            // The flag is set before sendAppLifecycleStatus runs because that call ends in
            // onAppLifeCycleStart, which sends nothing while _isInitCommFunction is false.
            _isInitCommFunction = true ;

            // cacheDir must be set before prepareUiResource, because getFile builds every cached
            // path from it.
            cacheDir = getIndividualCacheDirectory(context, RES_CACHE_DIR);
            prepareUiResource();

            sendAppLifecycleStatus();

            if (context != null) {
                // These results are only logged and do not change _netCondition.
                getNetConnectStatus(context);
                getNetBandwidth(context);

                NetworkChangeReceiver.getInstance();
                // Fires on every connectivity broadcast. It retries the full banner list only when
                // full banner is initialized, the network is good and no images are prepared yet.
                NetworkChangeReceiver.getObservable().addObserver(new Observer() {
                    public void update(Observable o, Object arg) {
                        if (_isInitFullBanner && _netCondition == NET_COND_GOOD) {
                            if (_isPreparedImage == false) {
                                reqFullBannerAdList();
                            }
                        }
                    }
                });
            }
        } else {
            status = false ;
        }

        return status ;
    }

    /**
     * Init video ad<br>
     *
     * - Must call this method every application run<br>
     * - Call with required parameters<br>
     *
     * - Orientation selection<br>
     * Landscape mode : isPortrait value must be false<br>
     * Portrait mode : isPortrait value must be true<br>
     *
     *<pre>
     * // in application code
     * public void onCreate(Bundle savedInstanceState) {
     *     ...
     *
     *     boolean ok = <i>initVideoAd</i>(this, MyAppID, false) ;
     *     ...
     * }</pre>
     *
     * @param context application context<br>
     * @param appId application id<br>
     * @param isPortrait orientation information
     * @return false if appId is null, otherwise true
     */
    public static boolean initVideoAd(Context context, String appId, boolean isPortrait) {
        boolean status = true ;

        if (appId == null) {
            status = false ;
        } else {
            AdType temp = null ;

            if (isPortrait) {
                temp = AdType.VIDEO_P ;
            } else {
                temp = AdType.VIDEO_L ;
            }

            // Runs again when the orientation changes. A repeat call with the same orientation
            // does nothing and still returns true, so only a null appId returns false.
            if (_isInitVideoAd == false || _adTypeVideoAd.equals(temp) == false) {
                if (isDebugable) {
                    Log.w(TAG, "initVideoAd : Type(" + temp.toString() + ")");
                }

                _appId = appId ;
                _adTypeVideoAd = temp ;

                initCommFunction(context, appId);

                _isInitVideoAd = true ;
            }
        }

        return status ;
    }

    /**
     * Init full banner ad<br>
     *
     * - Must call this method every application run<br>
     * - Init full banner ad<br>
     * - Call with required parameters<br>
     *
     * - Orientation selection<br>
     * Landscape mode : isPortrait value must be false<br>
     * Portrait mode : isPortrait value must be true<br>
     *
     *<pre>
     * // in application code
     * public void onCreate(Bundle savedInstanceState) {
     *     ...
     *
     *     boolean ok = <i>initFullBanner</i>(this, MyAppID, false) ;
     *     ...
     * }</pre>
     *
     * @param context application context<br>
     * @param appId application id<br>
     * @param isPortrait orientation information
     * @return true if full banner is initialized
     */
    public static boolean initFullBanner(Context context, String appId, boolean isPortrait) {
        boolean status = false ;

        if (appId != null) {
            AdType temp = null ;

            if (isPortrait) {
                temp = AdType.FULL_BANNER_P ;
            } else {
                temp = AdType.FULL_BANNER_L ;
            }

            // If the same orientation is already initialized, this succeeds without starting a new
            // request.
            if (_isInitFullBanner && _adTypeFullBanner.equals(temp)) {
                status = true ;
            } else if (!_hasReqAdList) {
                if (isDebugable) {
                    Log.w(TAG, "initFullBanner : Type(" + temp.toString() + ")");
                }

                _appId = appId ;
                _adTypeFullBanner = temp ;

                initCommFunction(context, appId);
                // The cache must exist before reqFullBannerAdList, because its response path calls
                // _imageCache.prepare.
                if (_imageCache == null) {
                    _imageCache = new ImageCache() ;
                }

                if (getNetCondition() == NET_COND_GOOD) {
                    reqFullBannerAdList();
                }

                // Set only after the request has started; the network observer checks this flag
                // before it retries.
                _isInitFullBanner = true ;
                status = true ;
            }
        }

        return status ;
    }

    /**
     * Show video ad<br>
     *
     * - Must call this method after <b>initVideoAd</b><br>
     * - Check the return value<br>
     *
     *<pre>
     * // in application code
     * public void onCreate(Bundle savedInstanceState) {
     *     ...
     *
     *     ErrDesc err = <i>showVideoAd</i>(this) ;
     *     ...
     * }</pre>
     *
     * @param context application context<br>
     *
     * @return ErrDesc enumeration value
     * @see MadAdManager.MadEventListener
     */
    public static ErrDesc showVideoAd(final Context context) {
        ErrDesc des = ErrDesc.ERR_SUCCESS ;

        if (_isInitVideoAd == false) {
            des = ErrDesc.ERR_BEFORE_INIT ;
        } else if (_adTypeVideoAd == null) {
            onFailToInit(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE);
            des = ErrDesc.ERR_NOT_SUPPORT_AD_TYPE;
        } else {
            if (isDebugable) {
                Log.w(TAG, "show : " + _adTypeVideoAd.toString() + "[" + _appId + "]");
            }

            // ERR_SUCCESS here only means the request was sent. The activity starts later from
            // onNewAd, and a failed request reaches the listener as onFailToReceiveAd.
            if (getNetCondition() == NET_COND_GOOD) {
                MadClient.reqVideoAd("Video", new MadClient.reqVideoAdReceiver() {
                    @Override
                    public void onNewAd(VideoAdInfo info) {
                        // MadClient 클래스를 통해서 Server에서 읺은 광고 객체를
                        // 정적 변수에 관리하여 AdActivity 에서 사용합니다
                        _videoAdInfo = info;

                        MadClient.sendLogAdReq(_videoAdInfo.getAdId());

                        Intent intent = new Intent(context, MadAdActivity.class) ;

                        intent.putExtra("AppId", _appId) ;
                        intent.putExtra("AdType", _adTypeVideoAd) ;
                        intent.putExtra("VideoAdInfo", _videoAdInfo);

                        // If MadAdActivity is already in the task, the activities above it are
                        // closed instead of another copy being stacked on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // An application context can start an activity only in a new task.
                        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        errorTask(e);
                    }
                });
            } else {
                if (isDebugable) {
                    Log.w(TAG, "Net condition not good");
                }
                des = ErrDesc.ERR_NET_STATUS_BAD ;
            }
        }

        return des ;
    }

    /**
     * Show full banner ad<br>
     *
     * - Must call this method after <b>initFullBanner</b><br>
     * - See the return value<br>
     *
     *<pre>
     * // in application code
     * public void onCreate(Bundle savedInstanceState) {
     *     ...
     *
     *     ErrDesc err = <i>showFullBanner</i>(this) ;
     *     ...
     * }</pre>
     *
     * @param context application context<br>
     *
     * @return ErrDesc enumeration value
     * @see MadAdManager.MadEventListener
     */
    public static ErrDesc showFullBanner(final Context context) {
        ErrDesc ret = ErrDesc.ERR_SUCCESS;
        if (_isInitFullBanner == false) {
            ret = ErrDesc.ERR_BEFORE_INIT;
        } else if (_adTypeFullBanner == null) {
            onFailToInit(ErrDesc.ERR_NOT_SUPPORT_AD_TYPE);
            ret = ErrDesc.ERR_NOT_SUPPORT_AD_TYPE;
        } else {
            if (isDebugable) {
                Log.w(TAG, "show : " + _adTypeFullBanner.toString());
            }

            getNetConnectStatus(context) ;
            getNetBandwidth(context) ;

            // run ad activity
            if (_isPreparedImage == false) {
                // A list request is started, but this call still returns ERR_NOT_PREPARED_IMAGES.
                // The caller should show again after onReceiveAd.
                if (getNetCondition() == NET_COND_GOOD) {
                    reqFullBannerAdList();
                }

                if (isDebugable) {
                    Log.w(TAG, "    |-  Not Prepare Images!!!");
                }
                ret = ErrDesc.ERR_NOT_PREPARED_IMAGES;
            } else {
                if (getNetCondition() == NET_COND_GOOD) {
                    Bundle bundle = new Bundle() ;
                    bundle.putParcelableArrayList("AdList", fullBannerAdInfoList) ;

                    Intent intent = new Intent(context, MadAdActivity.class) ;

                    intent.putExtra("AppId", _appId) ;
                    intent.putExtra("AdType", _adTypeFullBanner) ;
                    intent.putExtras(bundle) ;

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    // Fetches the next list right after launching, which clears _isPreparedImage.
                    // A further show then returns ERR_NOT_PREPARED_IMAGES until the new images are
                    // cached.
                    reqFullBannerAdList();
                } else {
                    ret = ErrDesc.ERR_NET_STATUS_BAD ;
                }
            }
        }

        return ret ;
    }

    /**
     * Replaces the current list immediately, before its images are cached. Every ad is logged as
     * requested up front and logged as received only once caching completes.
     */
    public static void newFullBannerTask(ArrayList<AdInfo> adList) {
        fullBannerAdInfoList = adList ;

        // sendLogAdReq
        for (AdInfo info : adList) {
            MadClient.sendLogAdReq(info.getAdId());
        }

        _imageCache.prepare(adList, new ImageCache.ImageCachingListener() {
            @Override
            public void onComplete() {
                _isPreparedImage = true ;
                _hasReqAdList = false ;

                if (isDebugable) {
                    Log.w(TAG, "Prepared image!!");
                }

                // sendLogAdRcv
                for (AdInfo info : fullBannerAdInfoList) {
                    MadClient.sendLogAdRcv(info.getAdId());

                    if (isDebugable) {
                        Log.w(TAG, "    |- " + info.getCURL());
                    }
                }

                MadAdManager.onReceiveAd(_adTypeFullBanner);
            }

            @Override
            public void onFail(String url) {
                for (AdInfo info : fullBannerAdInfoList) {
                    if (info.getCURL().compareTo(url) == 0) {
                        fullBannerAdInfoList.remove(info);
                        // The break is required: removing from the list inside a for-each and then
                        // continuing would throw ConcurrentModificationException. Only the first
                        // ad with a matching URL is dropped.
                        break;
                    }
                }

                if (isDebugable) {
                    Log.w(TAG, "Could not receive Ad image : " + url);
                }
            }
        });
    }

    public static void errorTask(Throwable e) {
        if (isDebugable) {
            Log.w(TAG, "Could not receive Ad info");
        }
        e.printStackTrace();
    }

    /**
     * Clears _isPreparedImage before requesting, so showFullBanner will not show until the new
     * images are cached.
     */
    private static void reqFullBannerAdList() {
        _isPreparedImage = false ;
        _hasReqAdList = true ;

        String adName = null;

        // Any type other than FULL_BANNER_P requests the landscape slot.
        if (_adTypeFullBanner.equals(AdType.FULL_BANNER_P)) {
            adName = "Popup_P";
        } else {
            adName = "Popup_L";
        }

        if (isDebugable) {
            Log.w(TAG, "    |- request : " + adName);
        }

        MadClient.reqAd(adName, new MadClient.reqAdReceiver() {
            @Override
            public void onNewAd(ArrayList<AdInfo> adList) {
                newFullBannerTask(adList);
            }

            @Override
            public void onError(Throwable e) {
                _hasReqAdList = false ;
                errorTask(e);
            }
        });
    }

    static void sendAppLifecycleStatus() {
        Application application = null;

        try {
            // The Application is obtained by reflection because no Context is passed in. If any
            // step fails, application stays null and neither the install logs nor the exec log are
            // sent.
            Class clsActivityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = clsActivityThread.getMethod("currentApplication");
            application = (Application)currentApplication.invoke(null, (Object[]) null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (application != null) {
            SharedPreferences pref = application.getSharedPreferences(MAD_SDK_PREF, Context.MODE_PRIVATE);
            // A missing key counts as a first launch.
            boolean isFirstLaunching = pref.getBoolean(MAD_PREF_IS_FIRST_LAUNCHING, true);

            if (isFirstLaunching) {
                SharedPreferences.Editor editor = pref.edit();
                // The flag is stored before the logs are sent, so the install and device-info logs
                // go out at most once per install, even if sending fails. apply() writes
                // asynchronously.
                editor.putBoolean(MAD_PREF_IS_FIRST_LAUNCHING, false);
                editor.apply();

                Log.d(TAG, "sendAppLifecycleStatus : Send Log <App Installed>!");

                // Send app-install
                MadClient.sendLogAppInstall();

                Log.d(TAG, "sendAppLifecycleStatus : Send Device Info" +
                        "\n\tBuild.MANUFACTURER : " + Build.MANUFACTURER +
                        "\n\tBuild.MODEL : " + Build.MODEL +
                        "\n\tBuild.SERIAL : " + Build.SERIAL +
                        "\n\tBuild.SDK_INT : " + android.os.Build.VERSION.SDK_INT +
                        "\n\tCountry Code : " + Locale.getDefault().getCountry());

                MadClient.sendDeviceInfo(Build.MANUFACTURER, Build.MODEL, Build.SERIAL,
                        String.valueOf(Build.VERSION.SDK_INT), Locale.getDefault().getCountry());
            }

            // Runs on every launch, not only the first one.
            onAppLifeCycleStart();
        }
    }

    final static private String RES_CACHE_DIR = "uiImages" ;
    static private File cacheDir = null ;

    final static private String[] uiResList = {IMG_URL_SOUND_ON, IMG_URL_SOUND_OFF, IMG_URL_CLOSE_FULL_BANNER };

    private static boolean prepareUiResource() {
        boolean isCached = true;
        Log.e(TAG, "prepareUiResource");
        for (String resUrl : uiResList) {
            File localImgFile = getFile(resUrl);
            // A file that already exists counts as cached and is never fetched again.
            if (!localImgFile.exists()) {
                Log.e(TAG, "prepareUiResource : prepare [" + resUrl + "]");
                isCached = false;
                MadClient.getFile(resUrl, new MadClient.GetFileResponseHandler() {
                    private void loadAndCacheFile(InputStream in, String url) {
                        boolean loaded = false;

                        File file = getFile(url);
                        // Downloads go to a .tmp file that is renamed only when complete. A
                        // partial download therefore never appears under the final name, where
                        // exists() would stop it from being fetched again. On any failure the .tmp
                        // file is deleted.
                        File tmpFile = new File(file.getAbsolutePath() + ".tmp");
                        try {
                            OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), 32 * 1024);
                            try {
                                byte[] buffer = new byte[32 * 1024];
                                int len;
                                while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                                    os.write(buffer, 0, len);
                                }
                                os.flush();
                                os.close();
                                loaded = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                                try { os.close(); } catch (IOException ignored) { }
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "prepareUiResource : FileNotFoundException");
                        } finally {
                            if (loaded && !tmpFile.renameTo(file)) {
                                loaded = false;
                                Log.e(TAG, "prepareUiResource : " + file.getAbsolutePath());
                            }
                            if (!loaded) {
                                tmpFile.delete();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, String url, InputStream responseInputStream) {
                        loadAndCacheFile(responseInputStream, url);
                    }

                    @Override
                    public void onFailure(int statusCode, String url, Throwable throwable) {
                        Log.e(TAG, "prepareUiResource : fail to rcv ui res from server!!!");
                    }
                });
            }
        }

        // Returns false if at least one resource had to be fetched. Those downloads finish
        // asynchronously, after this method returns.
        return isCached;
    }

    /**
     * The base directory is getFilesDir(), with a fixed path under the package as fallback. If the
     * subdirectory cannot be created, the base directory itself is used.
     */
    private static File getIndividualCacheDirectory(Context context, String cacheDir) {
        File appCacheDir = context.getFilesDir();
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            Log.w(TAG, "Can't define system cache directory! '....." + cacheDirPath + "' will be used.");
            appCacheDir = new File(cacheDirPath);
        }

        File individualCacheDir = new File(appCacheDir, cacheDir);
        if (!individualCacheDir.exists()) {
            if (!individualCacheDir.mkdir()) {
                individualCacheDir = appCacheDir;
            }
        }

        return individualCacheDir;
    }

    private static File getFile(String imageUri) {
        String fileName = getFileNameFromUrl(imageUri);
        // Recreates the directory if it was removed after init.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return new File(cacheDir, fileName);
    }

    /**
     * Cache file names are the decimal hashCode of the URL, which may include a leading minus
     * sign. getFileAbsPathFromUrl must build the same name.
     */
    private static String getFileNameFromUrl(String url) {
        return String.valueOf(url.hashCode());
    }

    /**
     * Must match the naming in getFile. Unlike getFile, it does not create the directory.
     */
    static String getFileAbsPathFromUrl(String url) {
        return (cacheDir + "/" + String.valueOf(url.hashCode())) ;
    }

    /**
     * Returns false and sends nothing before initCommFunction has run. The exec log is sent at
     * most once per process.
     */
    public static boolean onAppLifeCycleStart() {
        boolean status = true ;

        if (_isInitCommFunction == false) {
            status = false ;
        } else {
            if (wasSendLogAppExec == false) {
                wasSendLogAppExec = true ;

                MadClient.sendLogAppExec();
            }
        }

        return status ;
    }

    /**
     * Unlike start, pause and exit are logged on every call made after init.
     */
    public static boolean onAppLifeCyclePause() {
        boolean status = true ;

        if (_isInitCommFunction == false) {
            status = false ;
        } else {
            MadClient.sendLogAppPause();
        }

        return status ;
    }

    public static boolean onAppLifeCycleExit() {
        boolean status = true ;

        if (_isInitCommFunction == false) {
            status = false ;
        } else {
            MadClient.sendLogAppExit();
        }

        return status ;
    }

    /**
     * Each dispatcher records _lastErr after calling the listener, while the two close callbacks
     * leave _lastErr unchanged. A null listener only skips the callback.
     */
    static void onInit(AdType type) {
        if (_listener != null) {
            _listener.onInit(type);
        }

        _lastErr = ErrDesc.ERR_SUCCESS ;
    }

    static void onFailToInit(ErrDesc err)  {
        if (_listener != null) {
            _listener.onFailToInit(err);
        }

        _lastErr = err ;
    }

    static void onReceiveAd(AdType type) {
        if (_listener != null) {
            _listener.onReceiveAd(type);
        }

        _lastErr = ErrDesc.ERR_SUCCESS ;
    }

    static void onShowAd(AdType type) {
        if (_listener != null) {
            _listener.onShowAd(type);
        }

        _lastErr = ErrDesc.ERR_SUCCESS ;
    }

    static void onclickAd(AdType type) {
        if (_listener != null) {
            _listener.onclickAd(type);
        }

        _lastErr = ErrDesc.ERR_SUCCESS ;
    }

    static void onFailToReceiveAd(ErrDesc err) {
        if (_listener != null) {
            _listener.onFailToReceiveAd(err);
        }

        _lastErr = err ;
    }

    static void onCloseFullBanner() {
        if (_listener != null) {
            _listener.onCloseFullBanner();
        }
    }

    static void onCloseVideAd() {
        if (_listener != null) {
            _listener.onCloseVideAd();
        }
    }

    /**
     * Add banner view<br>
     *
     * - Run on UI thread<br>
     *
     *<pre>
     * // in application code
     * public void onCreate(Bundle savedInstanceState) {
     *     ...
     *
     *     <i>addBanner</i>(activity, AdType.BANNER_P, "***** YOUR APPLICATION ID *****", true);
     * }</pre>
     *
     * @param activity UI thread target<br>
     * @param adType ad type<br>
     * @param appId application id<br>
     * @param isAlignedBottom bottom align
     *
     *<pre>
     * - isAlignedBottom is true~
     *
     * |--- full ------------------------- |
     * |                                    |
     * |                                    |
     * |                                    |
     * |                                    |
     * |                                    |
     * |                                    |
     * |                                    |
     * |====================================|
     * |====================================|
     * |=========== MadBanner ===============|
     * |====================================|
     * |====================================|</pre>
     *
     * @return Banner instance to control
     */
    public static MadBanner addBanner(final Activity activity, final AdType adType, final String appId, final boolean isAlignedBottom) {
        // make Banner instance
        final MadBanner banner = new MadBanner(activity) ;

        // The banner is created on the calling thread but initialized and attached on the UI
        // thread, so the returned banner may not be in the layout yet.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // make Layout instance
                RelativeLayout layout = new RelativeLayout(activity.getApplicationContext()) ;

                // init banner !
                banner.init(adType, appId) ;

                // make layer parameter
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) ;

                if (isAlignedBottom) {
                    // bottom - center
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM) ;
                } else {
                    // top - center
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP) ;
                }

                // Either way the banner is centered horizontally.
                params.addRule(RelativeLayout.CENTER_HORIZONTAL) ;

                layout.addView(banner,params);

                // add banner to context
                activity.addContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        });

        // return MadBanner instance
        return banner ;
    }

    /**
     * Add banner view<br>
     *
     * - Can choose where the banner will locate<br>
     *
     *<pre>
     * // in application code
     * public void onCreate(Bundle savedInstanceState) {
     *     ...
     *
     *     // make about 10% height of screen
     *     Rect at = new Rect(0, 0, 320, 48);
     *
     *     <i>addBanner</i>(activity, AdType.BANNER_P, "***** YOUR APPLICATION ID *****", <i>at</i>);
     * }</pre>
     *
     * @param activity UI thread target<br>
     * @param adType ad type<br>
     * @param appId application id<br>
     * @param rect banner bounds (pixel)
     *
     * @return Banner instance to control
     */
    public static MadBanner addBanner(final Activity activity, final AdType adType, final String appId, final Rect rect) {
        final MadBanner banner = new MadBanner(activity) ;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // make Layout instance
                RelativeLayout layout = new RelativeLayout(activity.getApplicationContext()) ;

                // init banner !
                banner.init(adType, appId) ;

                // make layer parameter
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rect.width(),rect.height()) ;
                // Only left and top position the banner, as margins inside a full-screen layout;
                // right and bottom just set its size.
                params.leftMargin = rect.left ;
                params.topMargin = rect.top ;

                layout.addView(banner,params);

                // add banner
                activity.addContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        });

        return banner ;
    }

    /**
     * Set banner visibility<br>
     *
     * - Run on UI thread<br>
     * - Visible : <i>true</i><br>
     * - Invisible : <i>false</i><br>
     *
     *<pre>
     * // in application code
     * public void onCreate(Bundle savedInstanceState) {
     *     ...
     *
     *     MadBanner banner = <i>addBanner</i>(activity, AdType.BANNER_P, "***** YOUR APPLICATION ID *****", true);
     *
     *     ...
     *
     *     <i>setBannerVisibility</i>(activity, banner, false);
     * }</pre>
     *
     * @param activity UI thread target<br>
     * @param banner controlled banner instance<br>
     * @param isVisible Visibility
     */
    public static void setBannerVisibility(Activity activity, final MadBanner banner, final boolean isVisible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVisible) {
                    banner.setVisibility(MadBanner.VISIBLE);
                } else {
                    // INVISIBLE keeps the banner's space in the layout, whereas GONE would release
                    // it.
                    banner.setVisibility(MadBanner.INVISIBLE);
                }
            }
        });
    }

    static class NetworkChangeReceiver extends BroadcastReceiver {
        private static NetworkChangeReceiver instance = null;

        private NetworkChangeReceiver() { }

        public static NetworkChangeReceiver getInstance() {
            // Created lazily and registered once with the Application. Callers invoke getInstance
            // for that registration side effect.
            if (instance == null) {
                instance = new NetworkChangeReceiver() ;

                try {
                    Class clsActivityThread = Class.forName("android.app.ActivityThread");
                    Method currentApplication = clsActivityThread.getMethod("currentApplication");
                    Application app = (Application)currentApplication.invoke(null, (Object[]) null);

                    app.registerReceiver(instance, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

                    if (isDebugable) {
                        Log.w(TAG, "registerReceiver [CONNECTIVITY_CHANGE]");
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            return instance;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isDebugable) {
                Log.d("NetworkChangeReceiver", "Connection status changed");
            }

            boolean status = getNetConnectStatus(context);
            // Masking keeps only the lower 16 bits, where the speed sits, and drops the network
            // type packed above it. WiFi packs type -1, so a 72 Mbps link gives (-1<<16)+72 =
            // -65464, and the mask turns that back into 72. For LTE (type 13) the value is
            // (13<<16)+100 = 852068, which the mask reduces to 100.
            int bandwidth = getNetBandwidth(context) & 0x0000ffff ;

            // This is the only place _netCondition changes, so it stays NET_COND_BAD until the
            // first connectivity broadcast arrives. With a threshold of 10, UMTS, HSDPA, HSPA, LTE
            // and EHRPD count as good, while EDGE, EVDO and HSUPA count as bad. WiFi counts as
            // good from a 10 Mbps link speed.
            if (status && bandwidth >= 10) {
                _netCondition = NET_COND_GOOD ;
            } else {
                _netCondition = NET_COND_BAD ;
            }

            getObservable().connectionChanged();
        }

        public static NetworkObservable getObservable() {
            return NetworkObservable.getInstance();
        }

        public static class NetworkObservable extends Observable {
            private static NetworkObservable instance = null;

            private NetworkObservable() { }

            public void connectionChanged() {
                // Observable.notifyObservers does nothing unless setChanged has been called first.
                setChanged();
                notifyObservers();
            }

            public static NetworkObservable getInstance() {
                if (instance == null)
                    instance = new NetworkObservable();
                return instance;
            }
        }

    }
}
