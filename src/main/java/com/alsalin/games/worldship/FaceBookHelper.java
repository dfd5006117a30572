/*
 * Keeps one UiLifecycleHelper in a static field and forwards each activity lifecycle event and
 * activity result to it. init must run first, because every other method dereferences uiHelper and
 * throws a NullPointerException while it is unset. A second init replaces the helper.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.UiLifecycleHelper;

/**
 * Hands the activity's life to the Facebook SDK.
 */
public class FaceBookHelper {

    private static UiLifecycleHelper uiHelper;

    public static void init(Activity activity, Bundle savedInstanceState) {
        uiHelper = new UiLifecycleHelper(activity);
        uiHelper.onCreate(savedInstanceState);
    }

    public static void onResume() {
        uiHelper.onResume();
    }

    public static void onPause() {
        uiHelper.onPause();
    }

    public static void onSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
    }

    public static void onDestroy() {
        uiHelper.onDestroy();
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The activity argument is not passed on; only the request code, result code and data
        // reach the helper.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
}
