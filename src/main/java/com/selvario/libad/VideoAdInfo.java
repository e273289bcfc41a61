package com.selvario.libad;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the one video ad of a /video_ad answer. The title, icon and description can be null and
 * the rating 0. Parcelable, so MadAdManager hands it to MadAdActivity in the Intent.
 */
public class VideoAdInfo implements Parcelable {
    private String TURL;
    private String CURL;
    private String VURL;
    private String AdId;
    private int mvt;
    private String title;
    private String iconURL;
    private float rating;
    private String description;

    public VideoAdInfo(String TURL, String CURL, String VURL, String AdId, int mvt,
                       String title, String iconURL, float rating, String description) {
        this.TURL = TURL;
        this.CURL = CURL;
        this.VURL = VURL;
        this.AdId = AdId;
        this.mvt = mvt;
        this.title = title;
        this.iconURL = iconURL;
        this.rating = rating;
        this.description = description;
    }

    public String getTURL() {
        return TURL;
    }

    public String getCURL() {
        return CURL;
    }

    public String getVURL() {
        return VURL;
    }

    public String getAdId() {
        return AdId;
    }

    /**
     * Seconds of video before the ad can be skipped.
     */
    public int getMvt() {
        return mvt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in VideoAdInfo(Parcel).
        dest.writeString(TURL);
        dest.writeString(CURL);
        dest.writeString(VURL);
        dest.writeString(AdId);
        dest.writeInt(mvt);
        dest.writeString(title);
        dest.writeString(iconURL);
        dest.writeFloat(rating);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<VideoAdInfo> CREATOR = new Parcelable.Creator<VideoAdInfo>() {
        @Override
        public VideoAdInfo createFromParcel(Parcel in) {
            return new VideoAdInfo(in);
        }

        @Override
        public VideoAdInfo[] newArray(int size) {
            return new VideoAdInfo[size];
        }
    };

    protected VideoAdInfo(Parcel in) {
        TURL = in.readString();
        CURL = in.readString();
        VURL = in.readString();
        AdId = in.readString();
        mvt = in.readInt();
        title = in.readString();
        iconURL = in.readString();
        rating = in.readFloat();
        description = in.readString();
    }
}
