/*
 * Robolectric tests that launch Worldship through an activity controller and drive its lifecycle
 * and its static Lua-facing methods. Results are read back from the logs of the AppsFlyerLib,
 * UiLifecycleHelper and Cocos2dxLuaJavaBridge stubs, each of which logs under its class name.
 * Timer ticks and alarm broadcasts take effect only when the main looper is idled, which the
 * helpers do. Tests share Worldship's static fields, so a test that changes one, such as
 * isVideoBack, sets it back.
 */
package com.alsalin.games.worldship;

import static com.alsalin.games.worldship.Worldship.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.VideoView;

import com.alsalin.zjdg.mide.en.R;
import com.appsflyer.AppsFlyerLib;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Worldship as the host launches it and as Lua calls its static methods. */
@RunWith(RobolectricTestRunner.class)
public class WorldshipTest {

    /**
     * setup() runs create, start, postCreate, resume and visible, so the returned activity is
     * already resumed.
     */
    static ActivityController<Worldship> launch() {
        return Robolectric.buildActivity(Worldship.class).setup();
    }

    /**
     * Returns only the message text under the tag, in logged order, for comparison with the stubs'
     * "name value" strings.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the heartbeat Timer to post, then runs the main looper. */
    static void heartbeat() throws InterruptedException {
        // A real sleep is needed because the Timer ticks on its own thread, outside Robolectric's
        // looper; idle() then runs whatever the tick posted.
        Thread.sleep(1100);
        idle();
    }

    /**
     * Calendar is lenient, so hour 24 rolls over: today(24, 0) gives the next day's midnight.
     */
    static long today(int hour, int min) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void launchBuildsTheGameAndStartsItsServices() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted before launch, so the size check below shows that launching clears existing
        // notifications.
        nm.notify(3, new Notification());
        Worldship activity = launch().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(getGLSurfaceView(), content.getChildAt(0));
        assertSame(m_webLayout, content.getChildAt(1));
        // The odd indices hold the values that follow each EGL attribute key: red, green, blue,
        // alpha, depth and stencil sizes.
        int[] spec = ReflectionHelpers.getField(ReflectionHelpers.getField(getGLSurfaceView(), "mEGLConfigChooser"), "mConfigSpec");
        assertArrayEquals(new int[] {5, 6, 5, 0, 16, 8}, new int[] {spec[1], spec[3], spec[5], spec[7], spec[9], spec[11]});
        // Scale is display size over a 1136 by 640 design size; a 2272-pixel-wide display gives
        // 2.0.
        assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() / 1136.0f, m_scaleX, 0);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight() / 640.0f, m_scaleY, 0);
        assertEquals(0, shadowOf(nm).size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("startTracking com.alsalin.zjdg.mide.en", logs("AppsFlyerLib").get(0));
        // Index 1, because the stub constructor logs "new Worldship" first; null means there was
        // no saved state.
        assertEquals("onCreate null", logs("UiLifecycleHelper").get(1));
    }

    @Test
    public void pauseResumeSaveAndDestroyReachTheWakeLockServicesAndLua() {
        ActivityController<Worldship> controller = launch();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        controller.pause();
        assertFalse(first.isHeld());
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The global gameOnResume call is made only after setLuaInit(), so the first resume must
        // not log it and the later one must.
        assertFalse(logs("Cocos2dxLuaJavaBridge").contains("gameOnResume 1"));
        setLuaInit();
        controller.pause().resume();
        assertTrue(logs("Cocos2dxLuaJavaBridge").contains("gameOnResume 1"));

        controller.saveInstanceState(new Bundle());
        // RESULT_OK is -1, which is why the expected log ends in "-1".
        controller.get().onActivityResult(64206, Activity.RESULT_OK, null);
        controller.pause().stop().destroy();
        // subList(1, 7) skips startTracking and covers the launch resume, the three pause/resume
        // steps and the final pause.
        assertEquals(List.of("onResume Worldship", "onPause Worldship", "onResume Worldship", "onPause Worldship",
                "onResume Worldship", "onPause Worldship"), logs("AppsFlyerLib").subList(1, 7));
        // Starts after "new" and "onCreate null"; stop() reaches no helper, so onDestroy follows
        // the last onPause directly.
        assertEquals(List.of("onResume", "onPause", "onResume", "onPause", "onResume", "onSaveInstanceState",
                "onActivityResult 64206 -1", "onPause", "onDestroy"), logs("UiLifecycleHelper").subList(2, 11));
    }

    @Test
    public void backKeyIsSwallowed() {
        Worldship activity = launch().get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void appFactsForLua() {
        launch();
        assertEquals("Worldship", getApplicationName());
        assertEquals(Build.MODEL, getDeviceName());
        // The id must survive a UUID.fromString round trip unchanged, and a second call must give
        // a different value.
        String uuid = getUUID();
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertNotEquals(uuid, getUUID());
    }

    @Test
    public void purchaseAnswerReachesLuaOnTheNextHeartbeatAndFailsWithThePlaceholderKey() throws Exception {
        Worldship activity = launch().get();
        // The logged order 8, 7, 9 below shows 8 as the show function, 7 as the result function
        // and 9 as the hide function.
        initGooglePlay(7, 8, 9);
        heartbeat();
        ShadowLog.clear();
        // With the log cleared, a heartbeat with no kept answer must not call Lua at all.
        heartbeat();
        assertEquals(List.of(), logs("Cocos2dxLuaJavaBridge"));

        activity.onActivityResult(10001, Activity.RESULT_CANCELED, null);
        heartbeat();
        assertEquals(List.of("8 ", "7 fail", "9 "), logs("Cocos2dxLuaJavaBridge"));
        ShadowLog.clear();
        // Even an OK answer with RESPONSE_CODE 0 gives "fail" here, because this signature does
        // not verify against the key Worldship passes.
        activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        heartbeat();
        assertEquals(List.of("8 ", "7 fail", "9 "), logs("Cocos2dxLuaJavaBridge"));
    }

    @Test
    public void appsFlyerPurchaseTrackingResultsReachTheLuaCallback() {
        launch();
        setAppsFlyerTrackIAPCallback(11);
        // The stub exposes the listener as a public field, so the test triggers both outcomes
        // directly.
        AppsFlyerLib.validatorListener.onValidateInApp();
        AppsFlyerLib.validatorListener.onValidateInAppFailure("invalid");
        assertEquals(List.of("11 success", "11 invalid"), logs("Cocos2dxLuaJavaBridge"));
    }

    @Test
    public void turnToPageOpensTheBrowser() {
        Worldship activity = launch().get();
        turnToPage("https://example.com/news");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/news"), started.getData());
    }

    @Test
    public void webPagesOpenInTheirBoxWithALoadingDialogAndGoAway() {
        // Fixes the screen size so that the box sizes checked below are repeatable.
        RuntimeEnvironment.setQualifiers("w1920dp-h1080dp");
        launch();
        openWebview("https://example.com/notice");
        assertSame(m_webView, m_topLayout.getChildAt(0));
        assertSame(m_topLayout, m_webLayout.getChildAt(0));
        // These are the width, height and top margin of the box; the help view on the same screen
        // differs in width and top margin only.
        assertArrayEquals(new int[] {1203, 796, -8}, new int[] {m_lytp.width, m_lytp.height, m_lytp.topMargin});
        assertEquals("https://example.com/notice", shadowOf(m_webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebViewClient client = shadowOf(m_webView).getWebViewClient();
        client.onPageFinished(m_webView, "https://example.com/notice");
        assertFalse(dialog.isShowing());
        // A tel: link is handled without loading anything, while an https link loads in the same
        // view.
        assertTrue(client.shouldOverrideUrlLoading(m_webView, "tel:10086"));
        assertEquals("https://example.com/notice", shadowOf(m_webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(m_webView, "https://example.com/more"));
        assertEquals("https://example.com/more", shadowOf(m_webView).getLastLoadedUrl());
        removeWebView();
        assertEquals(0, m_webLayout.getChildCount());
        // Closing the box must give focus back to the game view.
        assertTrue(getGLSurfaceView().isFocused());

        openHelpView("https://example.com/help");
        assertArrayEquals(new int[] {1470, 796, 3}, new int[] {m_lytp.width, m_lytp.height, m_lytp.topMargin});
        assertEquals("https://example.com/help", shadowOf(m_webView).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Returns the activity's FrameLayout, with the video at index 0 and the skip button at index
     * 1.
     */
    static ViewGroup videoLayout(Intent intent) {
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        return (ViewGroup) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void videoPlaysWithASkipButtonAndTellsLuaOnceWhenBack() {
        ActivityController<Worldship> controller = launch();
        playVideo4Android("https://example.com/intro.mp4", "Skip");
        Intent intent = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        ViewGroup layout = videoLayout(intent);
        assertEquals("https://example.com/intro.mp4", shadowOf((VideoView) layout.getChildAt(0)).getVideoURIString());
        Button skip = (Button) layout.getChildAt(1);
        assertEquals("Skip", skip.getText().toString());
        skip.performClick();
        assertTrue(((Activity) layout.getContext()).isFinishing());
        // Builds a fresh activity, because the first one is already finishing.
        layout = videoLayout(intent);
        shadowOf((VideoView) layout.getChildAt(0)).getOnCompletionListener().onCompletion(null);
        assertTrue(((Activity) layout.getContext()).isFinishing());

        controller.pause();
        shadowOf(controller.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // The result arrives while the activity is paused and is followed by two resumes, yet
        // movieCallBack must reach Lua only once.
        controller.resume().pause().resume();
        assertEquals(1, logs("Cocos2dxLuaJavaBridge").stream().filter("movieCallBack 1"::equals).count());
        isVideoBack = false;
    }

    @Test
    public void sendSchedulesByTheIdsRuleAndTheAlarmShowsTheNotification() {
        Worldship activity = launch().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // At 23:xx this is 24, which today() turns into the next day's midnight.
        int nextHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1;

        // The arguments are message, id, delay in seconds, hour and minute. Id 1001 lands at
        // nextHour:00 despite the 45 minutes, while id 2001 below lands at nextHour:45.
        send("Your fleet is back", 1001, 0, nextHour, 45);
        assertEquals(today(nextHour, 0), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        Notification shown = shadowOf(nm).getNotification(1001);
        assertEquals("Your fleet is back", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Worldship", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
        cancel(1001);
        assertNull(shadowOf(nm).getNotification(1001));

        send("Energy is full", 2001, 0, nextHour, 45);
        // Unlike peek, getNextScheduledAlarm removes the alarm, so the null check below sees only
        // what the later calls add.
        assertEquals(today(nextHour, 45), alarms.getNextScheduledAlarm().getTriggerAtMs());
        // Midnight today has already passed, so neither id schedules an alarm.
        send("Too late", 1002, 0, 0, 0);
        send("Too late", 2002, 0, 0, 0);
        assertNull(alarms.peekNextScheduledAlarm());
        long before = System.currentTimeMillis();
        // A delay of 90 seconds wins over hour and minute, so the alarm must fall 90000 ms after
        // the call.
        send("Building done", 5, 90, 0, 0);
        long at = alarms.getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(at >= before + 90000 && at <= System.currentTimeMillis() + 90000);
    }

    @Test
    public void restartSetsAnAlarmThatLaunchesTheGameAgain() {
        Worldship activity = launch().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        // Turns restart()'s exit into an exception the test can catch; the empty checkPermission
        // lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            public void checkPermission(Permission perm) {
            }
        });
        try {
            restart();
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The restart alarm must be set about 100 ms after the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 100 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 100);
        alarms.fireAlarm(alarm);
        idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Worldship.class.getName(), started.getComponent().getClassName());
    }
}
