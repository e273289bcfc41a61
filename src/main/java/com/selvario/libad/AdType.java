/*
 * Describes an ad slot's size and a format string that serves both in equals and as the display
 * name. Each dimension is either dp or a negative sentinel meaning full screen or a size picked
 * from screen-height tiers. The pixel getters resolve sentinels and dp against the Context's
 * display metrics. The public constants are the instances other code compares against. Instances
 * can travel in a Parcel, with the Parcel constructor reading width, height, then format.
 */
package com.selvario.libad;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * The AdType encapsulates the sizes of the different ad types.
 *
 * AdType is a final class.
 *
 */
public final class AdType implements Parcelable {

    /**
     * Negative sentinels: -1 means the whole screen dimension, and -3 and -4 mean a size chosen
     * from tiers of screen height. The constructor rejects any other negative value.
     */
    private static final int FULL_WIDTH = -1;
    private static final int FULL_HEIGHT = -1;
    private static final int AUTO_WIDTH = -3;
    private static final int AUTO_HEIGHT = -4;

    private final int width;
    private final int height;
    private final String format;

    /**
     * Package-private, so only this package creates sizes. Zero and positive values are taken as
     * dp. For example, width -2 throws IllegalArgumentException, while width -1 is accepted.
     */
    AdType(int width, int height, String format) {
        if ((width < 0 && width != FULL_WIDTH && width != AUTO_WIDTH)) {
            throw new IllegalArgumentException("Invalid width for AdSize: " + width);
        }

        if ((height < 0 && height != FULL_HEIGHT && height != AUTO_HEIGHT)) {
            throw new IllegalArgumentException("Invalid height for AdSize: " + height);
        }
        this.width = width;
        this.height = height;
        this.format = format;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof AdType)) {
            return false;
        }

        AdType other = (AdType) o;
        return width == other.width
                && height == other.height
                && format.equals(other.format);
    }

    @Override
    public int hashCode() {
        // Hashes only the format, which still agrees with equals because equal objects share their
        // format.
        return format.hashCode() + 21;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Return the Height in pixels of AdType or device independent pixels(dp)
     */
    public int getHeightInPixels(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int retVal = height;
        switch (retVal) {
            case AUTO_HEIGHT:
                // Screen height in dp picks the tier. For example, 1920 px at density 3.0 is 640
                // dp, which falls in the middle tier of 50 dp and is returned as 150 px.
                int dpHeight = (int) (dm.heightPixels / dm.density);
                if (dpHeight <= 400) {
                    dpHeight = 32;
                } else if (dpHeight <= 720) {
                    dpHeight = 50;
                } else {
                    dpHeight = 65;
                }
                retVal = (int) (dpHeight * dm.density);
                break;
            case FULL_HEIGHT:
                retVal = dm.heightPixels;
                break;
            default:
                // Fixed sizes are converted from dp to px. BANNER's 50 at density 2.0 gives 100.
                retVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
                break;
        }
        return retVal;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Return the Width in pixels of AdType or device independent pixels(dp)
     */
    public int getWidthInPixels(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int retVal = width;
        switch (retVal) {
            case AUTO_WIDTH:
                // The auto width is also chosen from the screen's height in dp, with the same 400
                // and 720 limits. For example, 640 dp gives 682 dp, which is 2046 px at density
                // 3.0.
                int dpHeight = (int) (dm.heightPixels / dm.density);
                if (dpHeight <= 400) {
                    dpHeight = 480;
                } else if (dpHeight <= 720) {
                    dpHeight = 682;
                } else {
                    dpHeight = 1350;
                }
                retVal = (int) (dpHeight * dm.density);
                break;
            case FULL_WIDTH:
                retVal = dm.widthPixels;
                break;
            default:
                // Fixed widths use the same dp-to-px conversion. BANNER's 320 at density 2.0 gives
                // 640.
                retVal = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, dm);
                break;
        }
        return retVal;
    }

    @Override
    public String toString() {
        return format;
    }

    /**
     * Banner Ad size (320x50)
     */
    public static final AdType BANNER = new AdType(320, 50,
            "320x50");

    /**
     * Large Banner AdType (320x100)
     */
    public static final AdType LARGE_BANNER = new AdType(320, 100,
            "320x100");

    /**
     * Smart Banner AdType
     * Generate a size suitable to the screen size.
     */
    public static final AdType SMART_BANNER = new AdType(AUTO_WIDTH, AUTO_HEIGHT, "smart_banner");

    /**
     * MadBanner accepts only BANNER, LARGE_BANNER and SMART_BANNER, so these full-screen, video
     * and tile sizes are refused there.
     */
    public static final AdType FULL_BANNER_P = new AdType(320, 480, "full screen banner(Activity type) - portrait");
    public static final AdType FULL_BANNER_L = new AdType(480, 320, "full screen banner(Activity type) - landscape");

    /**
     * Both video constants use the full-screen sentinels for both sides, so only their format
     * strings tell them apart in equals.
     */
    public static final AdType VIDEO_P = new AdType(FULL_WIDTH, FULL_HEIGHT, "video ad(Activity type - portrait)");
    public static final AdType VIDEO_L = new AdType(FULL_WIDTH, FULL_HEIGHT, "video ad(Activity type - landscape)");

    public static final AdType TILE = new AdType(320, 480, "tile ad(Activity type)");

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as two ints and then the format string. The Parcel constructor reads them back
        // in this same order.
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.format);
    }

    public static final Creator<AdType> CREATOR = new Creator<AdType>() {
        @Override
        public AdType createFromParcel(Parcel source) {
            return new AdType(source);
        }

        @Override
        public AdType[] newArray(int size) {
            return new AdType[size];
        }
    };

    /**
     * Reads width, height and format in the order writeToParcel writes them.
     */
    protected AdType(Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.format = in.readString();
    }
}
