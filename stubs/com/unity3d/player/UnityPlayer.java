/*
 * Stand-in for Unity's UnityPlayer (Unity, the host program, is not rebuilt here): only the members
 * that the plug-in uses. UnitySendMessage logs what the plug-in sends to the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** Unity sets this to the game's activity before it calls the plug-in. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
