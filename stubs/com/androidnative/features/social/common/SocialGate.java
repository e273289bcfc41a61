/*
 * Stand-in for the Unity plug-in helper's SocialGate (outside code that can't be had here): writes
 * the picture to a file of the app and returns its Uri for a share.
 */
package com.androidnative.features.social.common;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SocialGate {
    public static Uri getImageUri(Activity activity, byte[] image) throws IOException {
        File file = new File(activity.getExternalCacheDir(), "share_image.png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(image);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }
}
