/*
 * Stores the purchase key and three Lua function ids, keeps the latest activity result, and on
 * each heartbeat turns a kept result into one call of func, placed between a call that shows the
 * waiting mask and one that hides it. onActivityResult keeps whatever result it is handed without
 * checking the request code, and a later result overwrites one that has not yet been handled. The
 * key is only read inside verify, so initWithKey must run before a result is handled.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * In-app purchases through Google Play. The purchase screen's answer (request 10001) comes before
 * the game resumes, so it is kept and handed to Lua on the next heartbeat.
 */
public class GooglePlayHelper {

    private static String key;
    private static int func;        // gets the purchase data, or "fail"
    private static int showfunc;    // shows the game's waiting mask
    private static int hidefunc;    // hides it
    private static Integer answerCode = null;  // null while no answer is kept
    private static Intent answerData;

    public static void initWithKey(Activity activity, String key, int func, int showfunc, int hidefunc) {
        GooglePlayHelper.key = key;
        GooglePlayHelper.func = func;
        GooglePlayHelper.showfunc = showfunc;
        GooglePlayHelper.hidefunc = hidefunc;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        answerCode = resultCode;
        answerData = data;
    }

    public static void onHeatBeat() {
        if (answerCode == null) {
            return;
        }
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(showfunc, "");
        // verify returns true only after confirming that data is non-null, so getStringExtra is
        // never reached with a null answerData.
        String outcome = verify(answerCode, answerData) ? answerData.getStringExtra("INAPP_PURCHASE_DATA") : "fail";
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(func, outcome);
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(hidefunc, "");
        // Cleared only after all three calls, so each kept answer reaches Lua exactly once.
        answerCode = null;
        answerData = null;
    }

    /**
     * The answer is OK, its RESPONSE_CODE is 0 and its signature of the purchase data verifies
     * against the key (an X.509 RSA public key in Base64). What does not decode fails.
     */
    private static boolean verify(int resultCode, Intent data) {
        // The default of -1 makes a missing RESPONSE_CODE fail the check.
        if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", -1) != 0) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))));
            signature.update(data.getStringExtra("INAPP_PURCHASE_DATA").getBytes("UTF-8"));
            return signature.verify(Base64.decode(data.getStringExtra("INAPP_DATA_SIGNATURE"), Base64.DEFAULT));
        } catch (Exception e) {
            // A key that does not decode, a missing purchase-data or signature extra (each throws
            // on null), or a signature that does not match all end here as false.
            return false;
        }
    }
}
