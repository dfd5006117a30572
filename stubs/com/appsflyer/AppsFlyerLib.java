/*
 * Stand-in for the AppsFlyer SDK (install and session attribution, an ad service that is not
 * rebuilt here). It logs what it is told and keeps the listener for purchase validation results.
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public class AppsFlyerLib {

    public interface ValidatorListener {
        void onValidateInApp();

        void onValidateInAppFailure(String error);
    }

    public static ValidatorListener validatorListener;

    public static void startTracking(Application application) {
        Log.d("AppsFlyerLib", "startTracking " + application.getPackageName());
    }

    public static void onResume(Activity activity) {
        Log.d("AppsFlyerLib", "onResume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d("AppsFlyerLib", "onPause " + activity.getClass().getSimpleName());
    }

    /**
     * Never calls the listener, whereas the SDK calls it once it has validated a purchase.
     */
    public static void registerValidatorListener(ValidatorListener listener) {
        Log.d("AppsFlyerLib", "registerValidatorListener");
        validatorListener = listener;
    }
}
