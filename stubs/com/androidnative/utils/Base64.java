/*
 * Stand-in for the Unity plug-in helper's Base64 (outside code that can't be had here): decodes
 * with Android's Base64.
 */
package com.androidnative.utils;

public class Base64 {
    public static byte[] decode(String data) {
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }
}
