package com.selvario.libad;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the full banner images by URL. Bitmaps of earlier lists stay, so get still answers for the
 * list that is showing while the next one is prepared.
 */
class ImageCache {

    /**
     * Both callbacks run on the UI thread: onFail once for each image that could not be had, then
     * onComplete once, after the last fetch, if the list still holds an ad.
     */
    interface ImageCachingListener {
        void onComplete();
        void onFail(String url);
    }

    private final Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Bitmap get(String url) {
        return url == null ? null : bitmaps.get(url);
    }

    /**
     * Fetches each ad's content image, and its frame where it has one.
     */
    void prepare(final ArrayList<AdInfo> adList, final ImageCachingListener listener) {
        ArrayList<String> urls = new ArrayList<>();
        for (AdInfo info : adList) {
            urls.add(info.getCURL());
            if (info.hasFrame()) {
                urls.add(info.getFURL());
            }
        }

        final int[] remaining = {urls.size()};
        for (String url : urls) {
            MadClient.getBitmap(url, new MadClient.GetImageResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String url, Bitmap bmp) {
                    if (bmp != null) {
                        bitmaps.put(url, bmp);
                    }
                    ended(bmp == null ? url : null);
                }

                @Override
                public void onFailure(int statusCode, String url, Throwable throwable) {
                    ended(url);
                }

                // Fetches end on worker threads; the count and the callbacks move to the UI thread.
                private void ended(final String failedUrl) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (failedUrl != null) {
                                listener.onFail(failedUrl);
                            }
                            if (--remaining[0] == 0 && !adList.isEmpty()) {
                                listener.onComplete();
                            }
                        }
                    });
                }
            });
        }
    }
}
