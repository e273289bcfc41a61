/*
 * Holds one ad's three URL strings, ad id, reload interval and frame flag, with getters and no
 * setters, and lets the record travel inside an Android Parcel. CREATOR rebuilds it through the
 * protected Parcel constructor, which must read the fields in exactly the order writeToParcel
 * writes them.
 */
package com.selvario.libad;

import android.os.Parcel;
import android.os.Parcelable;

public class AdInfo implements Parcelable {
    private String TURL;
    private String CURL;
    private String FURL;
    private String AdId;
    private int interval;
    private boolean hasFrame;

    public AdInfo(String TURL, String CURL, String FURL, String AdId, int interval, boolean hasFrame) {
        this.TURL = TURL;
        this.CURL = CURL;
        this.FURL = FURL;
        this.AdId = AdId;
        this.interval = interval;
        this.hasFrame = hasFrame;
    }

    public String getAdId() {
        return AdId;
    }

    public String getCURL() {
        return CURL;
    }

    public int getInterval() {
        return interval;
    }

    public String getTURL() {
        return TURL;
    }

    public String getFURL() {
        return FURL;
    }

    public boolean hasFrame() {
        return hasFrame;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(TURL);
        dest.writeString(CURL);
        dest.writeString(FURL);
        dest.writeString(AdId);
        dest.writeInt(interval);
        // The boolean is stored as one byte, 1 or 0. The Parcel constructor turns any nonzero byte
        // back into true.
        dest.writeByte((byte) (hasFrame ? 1:0));
    }

    /**
     * Required by the Parcelable contract. Parcel looks it up to rebuild AdInfo objects, single or
     * as arrays.
     */
    public static final Parcelable.Creator<AdInfo> CREATOR = new Parcelable.Creator<AdInfo>() {
        @Override
        public AdInfo createFromParcel(Parcel in) {
            return new AdInfo(in);
        }

        @Override
        public AdInfo[] newArray(int size) {
            return new AdInfo[size];
        }
    };

    /**
     * Reads four strings, then an int, then a byte, in writeToParcel's order. Reordering either
     * side shifts every later field.
     */
    protected AdInfo(Parcel in) {
        TURL = in.readString();
        CURL = in.readString();
        FURL = in.readString();
        AdId = in.readString();
        interval = in.readInt();
        hasFrame = in.readByte() != 0;
    }
}
