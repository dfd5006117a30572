/*
 * Static pass-throughs from the activity and from Lua into AppsFlyerLib. init starts tracking on
 * the application, onResume and onPause forward the activity itself, and
 * setAppsFlyerTrackIAPCallback makes a validator listener that turns both validation outcomes into
 * one string for a single Lua function.
 */
package com.alsalin.games.worldship;

import android.app.Activity;

import com.appsflyer.AppsFlyerLib;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * Install and session tracking through AppsFlyer.
 */
public class AppsFlyerHelper {

    public static void init(Activity activity) {
        AppsFlyerLib.startTracking(activity.getApplication());
    }

    public static void onResume(Activity activity) {
        AppsFlyerLib.onResume(activity);
    }

    public static void onPause(Activity activity) {
        AppsFlyerLib.onPause(activity);
    }

    /**
     * Hands each in-app purchase tracking result to the Lua function func: "success", or the
     * failure's text.
     */
    public static void setAppsFlyerTrackIAPCallback(final int func) {
        AppsFlyerLib.registerValidatorListener(new AppsFlyerLib.ValidatorListener() {
            public void onValidateInApp() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(func, "success");
            }

            public void onValidateInAppFailure(String error) {
                // An error text that is itself "success" would look to Lua like a validated
                // purchase.
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(func, error);
            }
        });
    }
}
