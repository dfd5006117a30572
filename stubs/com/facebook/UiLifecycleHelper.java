/*
 * Stand-in for the Facebook SDK's part of an activity's life (sign-in, a service that is not
 * rebuilt here). It logs each event that it is handed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class UiLifecycleHelper {

    public UiLifecycleHelper(Activity activity) {
        Log.d("UiLifecycleHelper", "new " + activity.getClass().getSimpleName());
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.d("UiLifecycleHelper", "onCreate " + savedInstanceState);
    }

    public void onResume() {
        Log.d("UiLifecycleHelper", "onResume");
    }

    public void onPause() {
        Log.d("UiLifecycleHelper", "onPause");
    }

    public void onSaveInstanceState(Bundle outState) {
        Log.d("UiLifecycleHelper", "onSaveInstanceState");
    }

    public void onDestroy() {
        Log.d("UiLifecycleHelper", "onDestroy");
    }

    /**
     * Only logs, whereas the Facebook helper passes the result on to the active session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("UiLifecycleHelper", "onActivityResult " + requestCode + " " + resultCode);
    }
}
