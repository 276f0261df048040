// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which can't be had here.
// It is a plain view with the members the plug-ins call; every call is logged under the tag "Unity",
// so a run shows what the engine and the game's scripts would receive.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A view that stands in for the engine; its constructor stores the given activity in the static
 * currentActivity.
 */
public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setFocusable(true);
    }

    /** No player settings ship, so the activity's defaults apply. */
    public Bundle getSettings() {
        return new Bundle();
    }

    public static void UnitySendMessage(String object, String method, String message) {
        // Only logs, unlike Unity, which calls the named method on the named GameObject.
        Log.i(TAG, object + "." + method + "(" + message + ")");
    }

    public void init(int glesMode, boolean translucent) { Log.i(TAG, "init gles_mode=" + glesMode); }
    public View getView() { return this; }
    public void quit() { Log.i(TAG, "quit"); }
    public void pause() { Log.i(TAG, "pause"); }
    public void resume() { Log.i(TAG, "resume"); }
    public void configurationChanged(Configuration c) { Log.i(TAG, "configurationChanged " + c.orientation); }
    public void windowFocusChanged(boolean hasFocus) { Log.i(TAG, "windowFocusChanged " + hasFocus); }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) { return key("onKeyDown", keyCode); }
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return key("onKeyUp", keyCode); }
    @Override public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) { return key("onKeyMultiple", keyCode); }

    /** The game takes every key. */
    private boolean key(String what, int keyCode) {
        Log.i(TAG, what + " " + keyCode);
        return true;
    }
}
