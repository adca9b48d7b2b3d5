// Stand-in for Unity's UnityPlayer: the game engine is a host these machines lack.
// It keeps the current activity and writes each message meant for the game to the log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String text) {
        Log.i("UnitySendMessage", gameObject + "." + method + ": " + text);
    }
}
