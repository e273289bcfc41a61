/*
 * Client for an ad network that fetches banner-ad lists and single video ads over HTTPS POST,
 * reports app and ad events to a log server, and downloads images and files. init must run first:
 * it stores the app id and a SHA-256 hash of the device's ANDROID_ID in static fields, and every
 * request or log method returns false while that has not happened. Each call builds a JSON body,
 * hands it to an AsyncTask that posts it, and receives the parsed reply through a
 * PostResponseHandler. Failures are sorted by exception type in onError and reported to
 * MadAdManager, and some of them also send an error log.
 */
package com.selvario.libad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MadClient
{
    private static final String TAG = "MAD-CLIENT";

    /**
     * Endpoint posted to by reqAd. The reply carries a list of ads under ADInfoList.
     */
    private static final String AD_SERVER_URL = "https://ads.sample-network.example:8187/ad_req_1";
    /**
     * Endpoint posted to by reqVideoAd. The reply carries one ad's fields at the top level.
     */
    private static final String VIDEO_AD_SERVER_URL = "https://ads.sample-network.example:8187/video_ad";
    /**
     * Base URL for all event logs. Each send method appends its own path, such as /AD/Click or
     * /App/Exit.
     */
    private static final String LOG_SERVER_URL = "https://logs.sample-network.example:8187";

    /**
     * Error codes sent to the log server through sendLogAdErr.
     */
    static final String AD_SERVER_ERR_NO_AD_CONTENT = "2001";
    /**
     * Sent by onError when the server reply cannot be parsed as JSON or lacks a required field.
     */
    private static final String AD_SERVER_ERR_JSON_PARSING = "2002";
    /**
     * Sent by onError when a successful reply holds an empty ad list. reqAd signals that case with
     * an IndexOutOfBoundsException.
     */
    private static final String AD_SERVER_ERR_NO_INFO = "2003";

    /**
     * Set by init and copied into every request as AppID. It stays empty until init runs.
     */
    private static String _appId = "";
    /**
     * Holds the 64-character hex digest after init. It is empty before init, and also if SHA-256
     * is unavailable.
     */
    private static String _deviceId = "";
    /**
     * Gate checked first by every request and log method. It is only ever set to true, by init.
     */
    private static boolean _isInit = false;

    /**
     * Turns on the Log.w output in this class and keeps the HTTP logger enabled. It has to be set
     * before init to affect that logger.
     */
    protected static boolean isDebugable = false;

    /**
     * Package-private setter. It has the same effect as the public setDebugable below.
     */
    static void setIsDebugable(boolean isDebugable)
    {
        MadClient.isDebugable = isDebugable;
    }
    public static void setDebugable(boolean DEBUG){
        MadClient.isDebugable = DEBUG;
    }

    /**
     * Always returns true. A second call overwrites the app id and device id. It must run before
     * any reqAd, reqVideoAd or sendLog* call, or those return false and send nothing.
     */
    public static boolean init(Context context, String appId)
    {
        // The HTTP logger is only ever switched off here, never back on. Enabling debug after init
        // therefore does not restore its output.
        Logger logger = Logger.getLogger("sun.net.www.protocol.http.HttpURLConnection");
        if (!MadClient.isDebugable)
        {
            logger.setLevel(Level.OFF);
        }

        // The appId is stored as given. Null or empty values are not checked and go out as AppID
        // in each request.
        _appId = appId;
        // The hash of the device's ANDROID_ID is computed once here and sent as DUID with every
        // request and log.
        _deviceId = encodeSHA256(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

        // Set only after both ids are stored, so requests never go out with a half-filled
        // identity.
        _isInit = true;
        return true;
    }

    public static String getAppId()
    {
        return _appId;
    }

    /**
     * Returns false only when init has not run, and no callback fires in that case. A true result
     * means the POST task was started. The ad list or error arrives later on the main thread
     * through adReceiver.
     */
    public static boolean reqAd(final String adTypeName, final reqAdReceiver adReceiver)
    {
        // This check happens before any JSON is built, so an uninitialised client makes no network
        // call at all.
        if(_isInit == false)
        {
            madApiDebugLog("reqAd - error : not init", null);
            return false;
        }

        //JSON 생성
        JSONObject reqBody = new JSONObject();
        try {
            reqBody.put("DUID", _deviceId);
            reqBody.put("AppID", _appId);
            reqBody.put("ADType", adTypeName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //광고 서버에 정보 요청
        MadClient.getAdInfo(AD_SERVER_URL, reqBody, adReceiver, new PostResponseHandler() {
            // This adReceiver parameter is the Object that PostTask echoes back, and it hides the
            // typed outer one. That is why the calls below cast it back to reqAdReceiver.
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("reqAd - onSuccess : " + statusCode, response);

                try {
                    //광고 응답 코드 추출
                    String responseCode = response.getString("ResCode");
                    // A ResCode of "0" means success, and any other string is treated as a
                    // server-side refusal. For example, "1002" becomes a Throwable whose message
                    // onError maps to ERR_NO_ASSIGNED_AD.
                    if ( responseCode.compareTo("0") != 0 )//응답 성공 코드가 아닐 때
                    {
                        // These Throwables carry only a message. onError matches it exactly, so
                        // the strings here and there must stay identical. Any other non-zero code
                        // goes through onError as null, which gives ERR_ETC.
                        if(responseCode.compareTo("1001") == 0)
                            MadClient.onError("reqAd", new Throwable("ERR_INVALID_APP"));
                        else if(responseCode.compareTo("1002") == 0)
                            MadClient.onError("reqAd", new Throwable("ERR_NO_ASSIGNED_AD"));
                        else
                            MadClient.onError("reqAd", null);
                    }
                    else
                    { //응답 성공 일 때
                        //광고 리스트 부분 추출
                        JSONArray poList = new JSONArray(response.getString("ADInfoList"));

                        //추출된 광고 정보 리스트 생성
                        ArrayList<AdInfo> adList = new ArrayList<>(poList.length());

                        //광고 정보 리스트 파싱
                        for( int i = 0; i < poList.length(); i++ )
                        {
                            // A missing TURL, CURL, ADID or interval field throws JSONException
                            // and aborts the whole list. A non-numeric interval throws
                            // NumberFormatException, which the generic catch handles.
                            JSONObject obj = poList.getJSONObject(i);

                            //광고 정보 추출
                            AdInfo adInfo = new AdInfo(
                                    obj.getString("TURL"),
                                    obj.getString("CURL"),
                                    "https://ads.sample-network.example:8187/frame_test.png",
                                    obj.getString("ADID"),
                                    Integer.parseInt(obj.getString("interval")),
                                    false );

                            //광고 리스트 생성
                            adList.add(adInfo);
                        }

                        // An empty ADInfoList is reported as IndexOutOfBoundsException. onError
                        // then gives ERR_RES_NOT_FOUND and logs code 2003, and the receiver gets
                        // the same exception type.
                        if( adList.size() == 0 )
                        {
                            MadClient.onError("reqAd", new IndexOutOfBoundsException());
                            if(adReceiver !=null)
                                ((reqAdReceiver) adReceiver).onError(new IndexOutOfBoundsException());
                        }
                        else
                        {
                            //광고 정보 응답
                            if( adReceiver != null )
                                ((reqAdReceiver)adReceiver).onNewAd(adList);
                        }
                    }
                } catch (JSONException e) {
                    // JSONException is caught before the general Exception so that parse failures
                    // reach onError with their own type. onError maps them to
                    // ERR_PARAM_PARSING_FAIL and log code 2002.
                    MadClient.onError("reqAd", e);
                    if(adReceiver !=null)
                        ((reqAdReceiver)adReceiver).onError(e);
                } catch (Exception e) {
                    // This covers runtime errors such as NumberFormatException or
                    // ClassCastException. onError sorts them by message into ERR_ETC.
                    MadClient.onError("reqAd", e);
                    if(adReceiver !=null)
                        ((reqAdReceiver)adReceiver).onError(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                // The throwable comes from PostTask, either a network exception from
                // doInBackground or a JSONException from onPostExecute.
                MadClient.onError("reqAd", throwable);
                if(adReceiver !=null)
                    adReceiver.onError(throwable);
            }
        });

        // This is the same result as for a successful dispatch, whatever the network outcome.
        return true;
    }
    /**
     * Follows the same flow as reqAd, but the reply describes one video ad at the top level
     * instead of a list. The receiver therefore gets a single VideoAdInfo.
     */
    public static boolean reqVideoAd(final String adTypeName, final reqVideoAdReceiver adReceiver)
    {
        if(_isInit == false)
        {
            madApiDebugLog("reqAd - error : not init", null);
            return false;
        }

        //JSON 생성
        JSONObject reqBody = new JSONObject();
        try {
            reqBody.put("DUID", _deviceId);
            reqBody.put("AppID", _appId);
            reqBody.put("ADType", adTypeName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //광고 서버에 정보 요청
        MadClient.getAdInfo(VIDEO_AD_SERVER_URL, reqBody, adReceiver, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("reqAd - onSuccess : " + statusCode, response);

                try {
                    //광고 응답 코드 추출
                    String responseCode = response.getString("ResCode");
                    if ( responseCode.compareTo("0") != 0 )//응답 성공 코드가 아닐 때
                    {
                        if(responseCode.compareTo("1001") == 0)
                            MadClient.onError("reqAd", new Throwable("ERR_INVALID_APP"));
                        else if(responseCode.compareTo("1002") == 0)
                            MadClient.onError("reqAd", new Throwable("ERR_NO_ASSIGNED_AD"));
                        else
                            MadClient.onError("reqAd", null);
                    }
                    else
                    {
                        // Starting these at null lets the ad be built when the store-style fields
                        // are missing.
                        String title = null;
                        String iconURL = null;
                        String ratingCountString = null;
                        String desc = null;
                        // The four reads share one try block, so the first missing key stops the
                        // rest. For example, if iconURL is absent, title is kept but iconURL,
                        // ratingCountString and desc stay null.
                        try {
                            title =  response.getString("title");
                            iconURL = response.getString("iconURL");
                            ratingCountString = response.getString("ratingCount");
                            desc = response.getString("description");
                        } catch (JSONException je) {
                            if(MadClient.isDebugable)
                                Log.w(TAG, "optional data is null");
                        }

                        // The rating stays 0 when ratingCount was not read. A value like "4.5"
                        // becomes 4.5f. A non-numeric string throws NumberFormatException and
                        // fails the whole request through the outer catch.
                        float rating = 0;
                        if(ratingCountString != null)
                            rating = Float.parseFloat(ratingCountString);

                        //광고 정보 추출
                        VideoAdInfo adInfo = new VideoAdInfo(
                                response.getString("TURL"),
                                response.getString("CURL"),
                                response.getString("VURL"),
                                response.getString("ADID"),
                                Integer.parseInt(response.getString("mvt")),
                                title,
                                iconURL,
                                rating,
                                desc);

                        //광고 정보 응답
                        if( adReceiver != null )
                            ((reqVideoAdReceiver)adReceiver).onNewAd(adInfo);
                    }
                } catch (JSONException e) {
                    // A missing TURL, CURL, VURL, ADID or mvt lands here, unlike the optional
                    // fields above.
                    MadClient.onError("reqAd", e);
                    if(adReceiver !=null)
                        ((reqVideoAdReceiver)adReceiver).onError(e);
                } catch (Exception e) {
                    MadClient.onError("reqAd", e);
                    if(adReceiver !=null)
                        ((reqVideoAdReceiver)adReceiver).onError(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                // The outer typed receiver is used directly here, so no cast is needed.
                MadClient.onError("reqAd", throwable);
                if(adReceiver !=null)
                    adReceiver.onError(throwable);
            }
        });

        return true;

    }
    /**
     * Posts DUID, AppID and ADID to /AD/Request. It returns false only before init, and the server
     * result is only written to the debug log.
     */
    public static boolean sendLogAdReq(String AdId)
    {
        if(_isInit == false)
            return false;

        JSONObject req = new JSONObject();
        try {
            req.put("DUID",_deviceId);
            req.put("AppID",_appId);
            req.put("ADID", AdId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // sendLog passes a null receiver, so PostTask gives adType and adReceiver back as null to
        // these callbacks.
        MadClient.sendLog(LOG_SERVER_URL + "/AD/Request", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendLogAdReq - onSuccess : " + statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                // Log failures are only debug-logged and never reach onError. Because of that, the
                // error logs sent from onError cannot start a loop of further error reports.
                madApiDebugLog("sendLogAdReq : Log Server 고장", errorResponse);
            }
        });
        return true;
    }
    /**
     * Same body as sendLogAdReq, sent to /AD/Received.
     */
    public static boolean sendLogAdRcv(String AdId)
    {
        if(_isInit == false)
            return false;

        JSONObject req = new JSONObject();
        try {
            req.put("DUID",_deviceId);
            req.put("AppID",_appId);
            req.put("ADID", AdId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MadClient.sendLog(LOG_SERVER_URL + "/AD/Received", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendLogAdRcv - onSuccess : " + statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                madApiDebugLog("sendLogAdRcv : Log Server 고장", errorResponse);
            }
        });
        return true;
    }
    /**
     * Same body as sendLogAdReq, sent to /AD/Impressed.
     */
    public static boolean sendLogAdImp(String AdId)
    {
        if(_isInit == false)
            return false;

        JSONObject req = new JSONObject();
        try
        {
            req.put("DUID",_deviceId);
            req.put("AppID",_appId);
            req.put("ADID", AdId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MadClient.sendLog(LOG_SERVER_URL + "/AD/Impressed", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendLogAdImp - onSuccess : " + statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                madApiDebugLog("sendLogAdImp : Log Server 고장", errorResponse);
            }
        });
        return true;
    }
    /**
     * Same body as sendLogAdReq, sent to /AD/Click.
     */
    public static boolean sendLogAdClick(String adId)
    {
        if(_isInit == false)
            return false;

        final JSONObject req = new JSONObject();
        try {
            req.put("DUID",_deviceId);
            req.put("AppID",_appId);
            req.put("ADID", adId);
        } catch (JSONException e) {
                e.printStackTrace();
        }

        MadClient.sendLog(LOG_SERVER_URL + "/AD/Click", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendLogAdClick - onSuccess : " + statusCode, response);
            }
            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                madApiDebugLog("sendLogAdClick : Log Server 고장", errorResponse);
            }
        });
        return true;
    }
    /**
     * Adds the given error code to the ad log body and posts it to /AD/Error. onError calls this
     * with an empty ADID and one of the 2001 to 2003 codes.
     */
    public static boolean sendLogAdErr(String adId, String errCode)
    {
        if(_isInit == false)
            return false;

        JSONObject req = new JSONObject();
        try {
            req.put("DUID",_deviceId);
            req.put("AppID",_appId);
            req.put("ADID", adId);
            // The key contains a space and is sent exactly as written.
            req.put("Error Code", errCode);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        MadClient.sendLog(LOG_SERVER_URL + "/AD/Error", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendLogAdErr - onSuccess : " + statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                madApiDebugLog("sendLogAdErr : Log Server 고장", errorResponse);
            }
        });

        return true;
    }
    /**
     * App-level events like this one carry only DUID and AppID and have no ADID.
     */
    public static boolean sendLogAppInstall()
    {
        if(_isInit == false)
            return false;
        JSONObject req = new JSONObject();
        try {
            req.put("DUID",_deviceId);
            req.put("AppID",_appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MadClient.sendLog(LOG_SERVER_URL + "/App/Inst", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendLogAppInstall - onSuccess : " + statusCode, response);
            }
            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                madApiDebugLog("sendLogAppInstall : Log Server 고장", errorResponse);
            }
        });

        return true;
    }
    /**
     * Same body as sendLogAppInstall, sent to /App/Exec.
     */
    public static boolean sendLogAppExec()
    {
        if(_isInit == false)
            return false;
        final JSONObject req = new JSONObject();
        try {
            req.put("DUID",_deviceId);
            req.put("AppID",_appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MadClient.sendLog(LOG_SERVER_URL + "/App/Exec", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendLogAppExec - onSuccess : " + statusCode, response);
            }
            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                madApiDebugLog("sendLogAppExec : Log Server 고장", errorResponse);
            }
        });

        return true;
    }
    /**
     * Same body as sendLogAppInstall, sent to /App/Pause.
     */
    public static boolean sendLogAppPause()
    {
        if(_isInit == false)
            return false;

        final JSONObject req = new JSONObject();
        try {
            req.put("DUID",_deviceId);
            req.put("AppID",_appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MadClient.sendLog(LOG_SERVER_URL + "/App/Pause", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendLogAppPause - onSuccess : " + statusCode, response);
            }
            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                madApiDebugLog("sendLogAppPause : Log Server 고장", errorResponse);
            }
        });

        return true;
    }
    /**
     * Same body as sendLogAppInstall, sent to /App/Exit.
     */
    public static boolean sendLogAppExit()
    {
        if(_isInit == false)
            return false;

        final JSONObject req = new JSONObject();
        try {
            req.put("DUID",_deviceId);
            req.put("AppID",_appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MadClient.sendLog(LOG_SERVER_URL + "/App/Exit", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendLogAppExit - onSuccess : " + statusCode, response);
            }
            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                madApiDebugLog("sendLogAppExit : Log Server 고장", errorResponse);
            }
        });

        return true;
    }
    /**
     * Sends the caller-supplied device fields under short keys to /di. The values are passed
     * through unchecked.
     */
    public static boolean sendDeviceInfo(String deviceManufacturer, String deviceModel, String deviceSerial, String osVersion, String countryCode)
    {
        if(_isInit == false)
            return false;

        JSONObject req = new JSONObject();
        try {
            req.put("DUID", _deviceId);
            req.put("AppID", _appId);
            req.put("DEV", deviceManufacturer);
            req.put("MN", deviceModel);
            req.put("DSN", deviceSerial);
            req.put("OSV", osVersion );
            req.put("CC", countryCode );
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MadClient.sendLog(LOG_SERVER_URL + "/di", req, new PostResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String adTypeName, Object adReceiver, JSONObject response) {
                madApiDebugLog("sendDeviceInfo - onSuccess : " + statusCode, response);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable, JSONObject errorResponse) {
                madApiDebugLog("sendDeviceInfo : Log Server 고장", errorResponse);
            }
        });
        return true;
    }

    //Encod SHA-256
    private static String encodeSHA256(String src)
    {
        // This empty result is returned if SHA-256 cannot be obtained, so the device id then goes
        // out empty.
        String rtn = "";
        byte[] byteData;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // A null src throws out of this method, since only NoSuchAlgorithmException is caught.
            md.update(src.getBytes());
            byteData = md.digest();

            //Convert the byte to hex format
            StringBuilder sb = new StringBuilder();
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. For
            // example, byte 0x0a gives 10+256=266, which is "10a" and becomes "0a", while byte -1
            // gives 255+256=511, which is "1ff" and becomes "ff". A 32-byte digest therefore
            // yields 64 characters.
            for (byte aByteData : byteData) sb.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
            rtn = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return rtn;
    }

    //Debug Log 기능
    private static void madApiDebugLog(String msg, JSONObject contents)
    {
        // Nothing at all is logged unless debug is on, including the response contents.
        if(isDebugable)
        {
            Log.w(TAG, msg);
            if( contents != null )
            {
                // Each top-level key is printed on its own line. Nested objects are printed in
                // their string form.
                Iterator<String> keys = contents.keys();
                while (keys.hasNext())
                {
                    String key = keys.next();
                    try
                    {
                        Log.w(TAG, "  |- " + key  + " : " + contents.getString(key));
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps a failure to an ErrDesc for MadAdManager by checking the exception type in a fixed
     * order. A null throwable means an unknown server code. Three of the branches also send an
     * error log, and from is used only in the ERR_ETC log lines.
     */
    private static void onError(String from, Throwable e)
    {
        // Null is checked first so that the getMessage calls further down never run on a null
        // throwable.
        if(e == null)
        {
            //알수 없는 예외(카테고리가 불명 할 경우 사용됨
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_ETC);
        }
        else if( e instanceof UnknownHostException)
        { //호스트 없음(URL이 이상함
            //광고 서버 인터넷 연결 끊어졌음
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_CONN_FAIL);
        }
        else if(e instanceof IndexOutOfBoundsException)
        { //개재된 광고가 없음
            //기타 이유로 게재된 광고가 없을 때
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_RES_NOT_FOUND);

            //Log 전송
            MadClient.sendLogAdErr("",AD_SERVER_ERR_NO_INFO);
        }
        else if(e instanceof ConnectException)
        {
            // ConnectException is a subclass of SocketException, so it must be tested before the
            // SocketException branch, or it would be reported as a timeout.
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_CONN_FAIL);
        }
        else if( e instanceof SocketTimeoutException)
        { //시간초과 인터넷 불안정
            // SocketTimeoutException is not a SocketException, so it needs its own branch.
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_SOCK_TIMEOUT);
        }
        else if( e instanceof SocketException)
        { //시간초과 인터넷 불안정
            // Other socket failures, such as a reset connection, are reported the same way as a
            // timeout.
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_SOCK_TIMEOUT);
        }
        else if ( e instanceof FileNotFoundException)
        { //파일 못찾음
            //이미지 파일이나 처리내용 없을 때
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_RES_NOT_FOUND);

            //Log 전송
            MadClient.sendLogAdErr("",AD_SERVER_ERR_NO_AD_CONTENT);
        }
        else if (e instanceof JSONException)
        { //서버응답 파싱오류
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_PARAM_PARSING_FAIL);

            //Log 전송
            MadClient.sendLogAdErr("",AD_SERVER_ERR_JSON_PARSING);
        }
        else if(e.getMessage() != null)
        {
            // These two messages come from the Throwables that reqAd and reqVideoAd build for
            // ResCode 1001 and 1002. ERR_INVALID_APP goes to onFailToInit, not onFailToReceiveAd.
            if(e.getMessage().compareTo("ERR_INVALID_APP") == 0)
            {
                MadAdManager.onFailToInit(ErrDesc.ERR_INVALID_APP);
            }
            else if(e.getMessage().compareTo("ERR_NO_ASSIGNED_AD") == 0)
            {
                MadAdManager.onFailToReceiveAd(ErrDesc.ERR_NO_ASSIGNED_AD);
            }
            else
            {
                //알수 없는 예외
                MadAdManager.onFailToReceiveAd(ErrDesc.ERR_ETC);
                // Only the ERR_ETC cases print the source and the stack trace. The mapped cases
                // stay silent.
                Log.e(TAG,  ErrDesc.ERR_ETC.getDesc() + " from : " + from);
                e.printStackTrace();
            }
        }
        else
        {
            //알수 없는 예외
            MadAdManager.onFailToReceiveAd(ErrDesc.ERR_ETC);
            Log.e(TAG, ErrDesc.ERR_ETC.getDesc() + " from : " + from);
            e.printStackTrace();
        }
    }

    //POST 방식으로 광고 정보 요청
    public static void getAdInfo(String url, JSONObject req, Object adReceiver, PostResponseHandler handler){
        // The receiver is stored in the task and handed back to handler.onSuccess, so the handler
        // can cast it back to its own type.
        new MadClient.PostTask(url, req, adReceiver, handler).execute();
    }

    //POST 방식으로 log 전송
    public static void sendLog(String url, JSONObject req, PostResponseHandler handler){
        // No receiver is stored. The request body usually has no ADType, so adType is also null.
        new MadClient.PostTask(url, req, null, handler).execute();
    }

    public static void getBitmap(String url, GetImageResponseHandler handler){
        // The handler callbacks run on the worker thread, not the main thread.
        new MadClient.getImageTask(url,handler).execute();
    }

    public static void getFile(String url, GetFileResponseHandler handler){
        // The handler callbacks run on the worker thread, and the stream must be read within
        // onSuccess.
        new MadClient.getFileTask(url,handler).execute();
    }

    //POST 방식으로 정보를 요청
    private static class PostTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Each task sends exactly one request. A fresh PostTask is created per call because an
         * AsyncTask can execute only once.
         */
        private String reqUrl = null;
        private JSONObject reqBody = null;
        private PostResponseHandler handler = null;
        private Object  adReceiver  = null;
        /**
         * Stays 0 when the connection fails before a status is read, so onFailure can receive 0.
         */
        private int resCode = 0;
        private String adType = null;

        PostTask(String reqURL,JSONObject reqBody, Object adReceiver, PostResponseHandler handler)
        {
            this.reqUrl = reqURL;
            this.reqBody = reqBody;
            this.handler = handler;
            this.adReceiver = adReceiver;
            try {
                // Log bodies have no ADType key, so the JSONException is caught and adType stays
                // null.
                this.adType = reqBody.getString("ADType");
            } catch (JSONException e) {
                this.adType = null;
            }
        }

        //Structure : doInBackground(Params... params),
        //	Params, the type of the parameters sent to the task upon execution.
        @Override
        protected String doInBackground(Void... params)
        {
            // Returning null here skips onPostExecute's handling, so neither callback fires.
            if (reqUrl == null ||
                reqBody == null   )
                return null;

            HttpsURLConnection httpURLConnection = null;
            try
            {
                if(MadClient.isDebugable)
                    Log.w(TAG, "ReqPostTask - reqUrl : " + reqUrl + ", request = " + reqBody.toString());

                //Open URL for connection
                //	- reqUrl is the url where you want to connect with the server
                URL url = new URL(reqUrl);
                // The cast assumes an https URL. An http URL throws ClassCastException, which the
                // catch below reports through onFailure.
                httpURLConnection = (HttpsURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");

                // Timeouts are in milliseconds: 1 second to connect and 2 seconds between reads.
                // Going over either gives SocketTimeoutException, which onError maps to
                // ERR_SOCK_TIMEOUT.
                httpURLConnection.setConnectTimeout(1000);
                httpURLConnection.setReadTimeout(2000);

                httpURLConnection.setDoInput(true);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setUseCaches(false);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");

                //Sending the reqBody by writing it to the output stream
                OutputStream os = httpURLConnection.getOutputStream();
                // The body is written as UTF-8 JSON. Closing the stream completes the request
                // before the reply is read.
                os.write(reqBody.toString().getBytes("UTF-8"));
                os.flush();
                os.close();

                // For an error status such as 404, getInputStream throws before resCode is set.
                // onFailure then gets 0 and an IOException such as FileNotFoundException, which
                // onError turns into ERR_RES_NOT_FOUND.
                InputStream is = httpURLConnection.getInputStream();
                BufferedReader rd =new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();

                // Only successful reads reach this point, so the code passed to onSuccess is
                // normally 200.
                resCode = httpURLConnection.getResponseCode();
                String line;
                while((line = rd.readLine())!= null) {
                    response.append(line);
                    // Line breaks are replaced with '\r'. JSON treats that as whitespace, so the
                    // JSONObject parse in onPostExecute is unaffected.
                    response.append('\r');
                }
                rd.close();
                return response.toString();

            }
            catch (Exception e)
            {
                // This runs on the background thread. onSuccess, by contrast, is called from
                // onPostExecute on the main thread.
                if ( handler != null)
                    handler.onFailure(resCode, e, null);
                else
                    e.printStackTrace();
            }
            finally
            {
                // Runs on both paths, after the body has been read or after the failure has been
                // reported.
                if (httpURLConnection != null)
                    httpURLConnection.disconnect();
            }
            return null;
        }

        /**
         * Structure : onPostExecute(Result result)
         **/
        @Override
        protected void onPostExecute(String result)
        {
            // A null result means either the failure was already reported in doInBackground or the
            // URL or body was missing. In both cases nothing more is done here.
            if (result != null )
            {
                // Replies of three characters or fewer are not echoed to the log.
                if(MadClient.isDebugable && result.length() > 3) Log.w(TAG, "onPostExecute : " + result);

                try {
                    // A reply that is not a JSON object, such as an array or HTML, throws here. It
                    // is then reported through onFailure with the HTTP code that was read.
                    JSONObject jsonResult = new JSONObject(result);

                    if ( handler != null)
                        handler.onSuccess(this.resCode, this.adType, this.adReceiver, jsonResult);
                }
                catch (JSONException e)
                {
                    if(handler != null)
                        handler.onFailure(this.resCode, e, null);
                    else
                        e.printStackTrace();
                }
            }

            // The AsyncTask base implementation is called after the handlers have run.
            super.onPostExecute(result);
        }
    }

    /**
     * Downloads and decodes one image in the background. Callbacks fire from the worker thread
     * with the URL so the caller can match the reply to its request.
     */
    private static class getImageTask extends AsyncTask<Void, Void, Void>
    {
        private String reqUrl = null;
        private GetImageResponseHandler handler = null;
        private int resCode = 0;

        getImageTask(String reqUrl, GetImageResponseHandler handler)
        {
            this.reqUrl = reqUrl;
            this.handler = handler;
        }

        //Structure : doInBackground(Params... params),
        //	Params, the type of the parameters sent to the task upon execution.
        @Override
        protected Void doInBackground(Void... params)
        {
            if (reqUrl == null )
                return null;

            HttpsURLConnection urlConnection = null;
            try
            {
                if(MadClient.isDebugable) Log.w(TAG, "getImageTask - reqUrl : " + reqUrl);

                //Open URL for connection
                //	- reqUrl is the url where you want to connect with the server
                URL url = new URL(reqUrl);
                // As in PostTask, only https URLs pass this cast. Any other URL reaches onFailure
                // with a ClassCastException.
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(1000);
                urlConnection.setReadTimeout(2000);
                urlConnection.connect();

                resCode = urlConnection.getResponseCode();

                InputStream is = urlConnection.getInputStream();
                // The stream is decoded before the status is checked. decodeStream returns null
                // for data it cannot decode, so onSuccess can receive a null bitmap on a 200
                // reply.
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();

                // A non-200 status that still returned a body is reported as
                // FileNotFoundException, which onError maps to ERR_RES_NOT_FOUND.
                if( resCode == HttpURLConnection.HTTP_OK )
                {
                    if(handler != null)
                        handler.onSuccess(resCode, reqUrl, bmp);
                }
                else
                {
                    if(handler != null)
                        handler.onFailure(resCode, reqUrl, new FileNotFoundException() );
                }
            }
            catch (Exception e)
            {
                if(handler != null)
                    handler.onFailure(resCode, reqUrl, e );
                else
                    e.printStackTrace();
            }
            finally
            {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return null;
        }
    }

    /**
     * Opens a download and passes the raw stream to the handler on the worker thread. The handler
     * must read it fully inside onSuccess, because the finally block disconnects as soon as
     * onSuccess returns.
     */
    private static class getFileTask extends AsyncTask<Void, Void, Void>
    {
        private String reqUrl = null;
        private GetFileResponseHandler handler = null;
        private int resCode = 0;

        getFileTask(String reqUrl, GetFileResponseHandler handler)
        {
            this.reqUrl = reqUrl;
            this.handler = handler;
        }

        //Structure : doInBackground(Params... params),
        //	Params, the type of the parameters sent to the task upon execution.
        @Override
        protected Void doInBackground(Void... params)
        {
            if (reqUrl == null )
                return null;

            HttpURLConnection urlConnection = null;
            try
            {
                if(MadClient.isDebugable)
                    Log.w(TAG, "getFileTask - reqUrl : " + reqUrl );

                //Open URL for connection
                //	- reqUrl is the url where you want to connect with the server
                URL url = new URL(reqUrl);
                // The plain HttpURLConnection cast accepts both http and https URLs.
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(1000);
                urlConnection.setReadTimeout(2000);
                urlConnection.connect();

                resCode = urlConnection.getResponseCode();

                if( resCode == HttpURLConnection.HTTP_OK )
                {
                    // The stream is not opened until the status is known to be 200. Error bodies
                    // are therefore never handed to the handler.
                    if(handler != null)
                        handler.onSuccess(resCode, reqUrl, urlConnection.getInputStream() );
                }
                else
                {
                    if(handler != null)
                        handler.onFailure(resCode, reqUrl, new FileNotFoundException() );
                }

            }
            catch (Exception e)
            {
                if(handler != null)
                    handler.onFailure(resCode, reqUrl, e );
                else
                    e.printStackTrace();
            }
            finally
            {
                // Disconnecting closes the stream given to onSuccess, so any reading left until
                // after the callback fails.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return null;
        }
    }

    /**
     * Callbacks for PostTask. onSuccess gets the HTTP code, the ADType echoed from the request and
     * the receiver passed to getAdInfo. onFailure always gets a null errorResponse from PostTask.
     */
    public interface PostResponseHandler
    {
        void onSuccess(final int statusCode, final String adType, final Object adReceiver, final JSONObject response);
        void onFailure(final int statusCode, final Throwable throwable, final JSONObject errorResponse);
    }

    /**
     * Both methods are called from the worker thread of getImageTask.
     */
    public interface GetImageResponseHandler
    {
        void onSuccess(final int statusCode, final String url, Bitmap bmp);
        void onFailure(final int statusCode, final String url, final Throwable throwable);
    }

    /**
     * The stream in onSuccess is only valid during the call.
     */
    public interface GetFileResponseHandler
    {
        void onSuccess(final int statusCode, final String url, InputStream is );
        void onFailure(final int statusCode, final String url, final Throwable throwable);
    }

    /**
     * onNewAd always gets a non-empty list. An empty reply goes to onError instead.
     */
    public interface reqAdReceiver
    {
        void onNewAd(final ArrayList<AdInfo> adList);
        void onError(Throwable e);

    }

    /**
     * Delivers one parsed video ad, whose optional fields may be null and whose rating may be 0.
     */
    public interface reqVideoAdReceiver
    {
        void onNewAd( final VideoAdInfo adInfo );
        void onError(Throwable e);
    }
}
