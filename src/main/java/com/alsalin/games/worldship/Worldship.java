/*
 * Hosts a Cocos2d-x game and gives its scripts static entry points that act on the one running
 * activity through the static instance field. onCreate must run first, because it sets that field,
 * the shared web layer and layout params, the screen scale ratios, and the notification and alarm
 * services that the static methods use. The lifecycle callbacks forward to AppsFlyerHelper and
 * FaceBookHelper and hold a screen-bright wake lock while the activity is resumed. A timer and
 * handler send a heartbeat to GooglePlayHelper once a second. Lua is called back through
 * Cocos2dxLuaJavaBridge for video return and resume, and local notifications are scheduled as
 * alarm broadcasts.
 */
package com.alsalin.games.worldship;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alsalin.zjdg.mide.en.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Worldship extends Cocos2dxActivity {

    static
    {
        // Runs once when the class is initialised, before any instance exists, so the native
        // methods are linked before the engine starts.
        System.loadLibrary("game");
        
    }
    
    /**
     * Set in onCreate; every static helper below dereferences it, so calling one before onCreate
     * throws NullPointerException.
     */
    public static Worldship instance = null;
    
    /**
     * Set when VideoActivity returns or when video is skipped; onResume reads it together with
     * isInit so movieCallBack fires once.
     */
    public static Boolean isVideoBack = false;

    // 是否进入到游戏(luaInit界面为true)
    private Boolean luaInit = false;
    
    
    
    //显示网页
    public static WebView m_webView = null;
    /**
     * The runnables read this field later on the UI thread, so they load whichever URL was stored
     * last, not the argument captured at call time.
     */
    public static String m_urlStr;
    
    //显示loading
    public static ProgressDialog m_dialog = null;
    
    //view
    public static FrameLayout m_webLayout = null;   //webview所在的布局层
    public static LinearLayout m_topLayout = null;  //中间层对象
    /**
     * The same object was passed to addContentView with m_webLayout, so openWebview and
     * openHelpView resize the web layer by changing its fields in place.
     */
    public static FrameLayout.LayoutParams m_lytp = null;   //布局参数对象
    
    /**
     * Ratio of the real width to the 1136-wide design size; a 1920x1080 screen gives 1920/1136 ≈
     * 1.690.
     */
    public static float m_scaleX;   //根据屏幕分辨率得到的X轴缩放比例
    /**
     * Ratio of the real height to the 640-high design size; for 1080 it is 1.6875.
     */
    public static float m_scaleY;   //根据屏幕分辨率得到的Y轴缩放比例
    
    private static NotificationManager nm;
    /**
     * Cached in onCreate and used by send, so send needs onCreate to have run.
     */
    private static AlarmManager am;
    public static String app_name;
    private static String package_name;
    public  Cocos2dxGLSurfaceView mGLSurfaceView;
    
    /**
     * Null means released: onPause releases it and sets null, and onResume uses that null to know
     * it must acquire a new one.
     */
    private PowerManager.WakeLock mWakeLock;

    private Timer mHeartBeatTimer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        AppsFlyerHelper.init(this);
        
        FaceBookHelper.init(this,savedInstanceState);
       
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness while held; the class
		// name is only the lock's tag.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getCanonicalName());
		mWakeLock.acquire();
        
        
        //设置webview所在的布局层
        m_webLayout = new FrameLayout(this);
        // A 100x100 centred placeholder; the web methods later overwrite margins and size with
        // scaled values.
        m_lytp = new FrameLayout.LayoutParams(100, 100);
        m_lytp.gravity = Gravity.CENTER;
        addContentView(m_webLayout, m_lytp);

        //取得屏幕分辨率并确定各项缩放比例
        Display display = getWindowManager().getDefaultDisplay();
        m_scaleX = display.getWidth()/1136.0f;
        m_scaleY = display.getHeight()/640.0f;
        
        nm = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        // Clears any notifications this app has already posted, each time the activity is created.
        nm.cancelAll();
        am = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
        app_name = getApplicationName();
        package_name = getPackageName();
        
        //设置心跳
        Handler myHandler = new Handler() {
            public void handleMessage(Message msg) {

                // 0x10002 is the message code the timer below sends; any other code is ignored.
                if (msg.what == 0x10002) {
                	Log.d("HeatBeat", "onHeatBeat");
                	GooglePlayHelper.onHeatBeat();
                }
            }
        };
        
        // Posts the heartbeat message at once and then every 1000 ms, until onDestroy cancels it.
        mHeartBeatTimer = new Timer();
        mHeartBeatTimer.schedule(new TimerTask() {
            public void run() {
            		Log.d("Timer", "Timer.schedule");
                    myHandler.sendEmptyMessage(0x10002);
            }
        },0,1000);
        
    }
    
    @Override
    public void onPause() {
        super.onPause();
        AppsFlyerHelper.onPause(this);
        FaceBookHelper.onPause();
        if(mWakeLock != null) {
        		mWakeLock.release();
        		mWakeLock = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppsFlyerHelper.onResume(this);
        FaceBookHelper.onResume();
        if(mWakeLock == null) {
	        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getCanonicalName());
			mWakeLock.acquire();
        }
		// Called by hand so the base activity's focus-gained handling also runs on each resume.
		onWindowFocusChanged(true);

        // isInit limits movieCallBack to once per activity instance after a video has returned.
        if (Worldship.isVideoBack && !isInit) {
            isInit = true;
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("movieCallBack", "1");
        }
        
        // luaInit becomes true only through setLuaInit, so gameOnResume is not sent before Lua has
        // reported that it is running.
        if(luaInit) {
        		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gameOnResume", "1");
      } 
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
 
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
	FaceBookHelper.onSaveInstanceState(outstate);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
	// Stops the timer thread so no more heartbeat messages are posted after the activity is gone.
	mHeartBeatTimer.cancel();
	FaceBookHelper.onDestroy();
    }


    //返回应用名称
    public static String getApplicationName() {
        int stringId = Worldship.instance.getApplicationContext().getApplicationInfo().labelRes;
        return Worldship.instance.getApplicationContext().getString(stringId);
    }
    
    public static void initGooglePlay(int func, int showfunc, int hidefunc){
    		Log.d("Worldship", "initGooglePlay");
        GooglePlayHelper.initWithKey(Worldship.instance,
        		"YOUR_GOOGLE_PLAY_LICENSE_KEY"
        		,func, showfunc, hidefunc);
    }
    
    public static void setAppsFlyerTrackIAPCallback(int func){
    		AppsFlyerHelper.setAppsFlyerTrackIAPCallback(func);
    }
    
    public static String getUUID() {
    		// A new random UUID on every call, so callers must store it themselves if they need a
    		// stable value.
    		return UUID.randomUUID().toString();
    }
    
    public static String getDeviceName() {
    		return Build.MODEL;
    }
    
    /**
     * ACTION_VIEW hands the URL to whatever app on the device handles it, rather than the in-game
     * WebView.
     */
    public static void turnToPage(String url){
        m_urlStr = url;
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //获得需要打开的网页地址并打开
                Uri uri = Uri.parse(Worldship.m_urlStr);
                Intent it = new Intent(Intent.ACTION_VIEW,uri);
                Worldship.instance.startActivity(it);
            }
        });
    }
    
    public static void openWebview(String url) {
        m_urlStr = url;
        
        instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //布局参数
                m_lytp.leftMargin = 0;
                // Truncating casts: with scaleY 1.6875 and scaleX ≈ 1.690 this gives topMargin -8,
                // width 1203 and height 796.
                m_lytp.topMargin = (int)(-5*m_scaleY);
                m_lytp.width = (int)(712*m_scaleX);
                m_lytp.height = (int)(472*m_scaleY);
                
                //初始化网页后，配置参数，涉及到缩放等与体验相关
                m_webView = new WebView(instance);
                
                //配置webview
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setSupportZoom(true);
                m_webView.getSettings().setBuiltInZoomControls(true);
                m_webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
                m_webView.clearCache(true);
                // The initial scale is a percentage, so scaleX 1.690 gives 169.
                m_webView.setInitialScale((int)(100*m_scaleX));
                
                //添加链接
                m_webView.loadUrl(m_urlStr);
                // Shown after loadUrl starts; onPageFinished below dismisses it.
                m_dialog = ProgressDialog.show(instance, null, "Loading..");
                m_webView.requestFocus();
                
                //配置网页中弹出窗口打开方式的参数
                m_webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        m_dialog.dismiss();
                    }
                    //tel: 链接不在webview中加载
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if(url.indexOf("tel:") < 0){
                            view.loadUrl(url);
                        }
                        // Returning true means the WebView never follows links by itself: other
                        // URLs are reloaded in the same view and tel: links are simply dropped.
                        return true;
                    }
                });
                
                //配置webview与中层布局的显示关系
                m_topLayout = new LinearLayout(instance);    //设置中层布局对象
                m_topLayout.setOrientation(LinearLayout.VERTICAL);
                m_topLayout.addView(m_webView);   //在中层布局中添加webview
                // Nesting order: m_webLayout holds m_topLayout, which holds the WebView;
                // removeWebView undoes it from the outside in.
                m_webLayout.addView(m_topLayout);   //在最底层对象中添加中层布局
            }
        });
    }
    
    public static void openHelpView(String url){
       m_urlStr = url;
        
        instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                //帮助界面的布局参数
                m_lytp.leftMargin = 0;
                // The help panel is wider than the page view, 870 against 712 design units, and
                // sits 2 units lower instead of 5 higher.
                m_lytp.topMargin = (int)(2*m_scaleY);
                m_lytp.width = (int)(870*m_scaleX);
                m_lytp.height = (int)(472*m_scaleY);
                
                //初始化网页后，配置参数，涉及到缩放等与体验相关
                m_webView = new WebView(instance);
                
                //配置webview
                m_webView.getSettings().setJavaScriptEnabled(true);
                m_webView.getSettings().setSupportZoom(true);
                m_webView.getSettings().setBuiltInZoomControls(true);
                m_webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
                m_webView.clearCache(true);
                // No setInitialScale here, so the help page opens at the WebView's default scale.
                m_webView.loadUrl(m_urlStr);
                m_dialog = ProgressDialog.show(instance, null, "Loading..");
                m_webView.requestFocus();
                
                //配置网页中弹出窗口打开方式的参数
                m_webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        m_dialog.dismiss();
                    }
                    //tel: 链接不在webview中加载
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if(url.indexOf("tel:") < 0){
                            view.loadUrl(url);
                        }
                        return true;
                    }
                });
                
                //配置webview与中层布局的显示关系
                m_topLayout = new LinearLayout(instance);    //设置中层布局对象
                m_topLayout.setOrientation(LinearLayout.VERTICAL);
                m_topLayout.addView(m_webView);   //在中层布局中添加webview
                m_webLayout.addView(m_topLayout);   //在最底层对象中添加中层布局
            }
        });
    }
    
    public static void removeWebView()
    {
        instance.runOnUiThread(new Runnable()
                               {
                               public void run()
                               {
                                   // 让cocos拿到焦点,游戏就能接收事件了.
                               	 getGLSurfaceView().requestFocus();
                               	 if(m_dialog != null){
                               		m_dialog.dismiss();
                               		m_dialog = null;
                   				}
                                   if(m_topLayout != null)
                                   {
                                       m_webLayout.removeView(m_topLayout);
                                       m_topLayout.destroyDrawingCache();
                                   }
                                   if(m_webView != null){
									   m_topLayout.removeView(m_webView);
									   m_webView.destroy();
								   }
                               }
        });
    }
    
    //播放视频
    public static void playVideo4Android (String url, String skipName) {
        // API 14 and up play the clip in VideoActivity under request code 1; below that the video
        // is skipped and movieCallBack fires at once, with isInit set so onResume does not repeat
        // it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            Intent intent = new Intent(instance,VideoActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("skip",skipName);
            instance.startActivityForResult(intent, 1);
        } else {
            isVideoBack = true;
            instance.isInit = true;
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("movieCallBack", "1");
        }
    }
    
    /**
     *  重新启动应用
     */
    public static void restart() {
    		// Schedules a broadcast to RestartReceiver 100 ms from now, then ends the process with
    		// System.exit, so the broadcast arrives after the process is gone.
    		Intent in = new Intent(instance, RestartReceiver.class);
		PendingIntent pi = PendingIntent.getBroadcast(instance, 0, in, 0);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.add(Calendar.MILLISECOND, 100);
		AlarmManager am = (AlarmManager)instance.getSystemService(Service.ALARM_SERVICE);
		am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
		// Cleared before exit so no static helper can reach the old activity in the meantime.
		instance = null;
		System.exit(0);
    }
    
    
    public static void setLuaInit() {
    		if(instance != null){
    			instance.luaInit = true;
    		}
    }
    
    /**
     * 检测所用设备是否支持2.0版本的 OPENGL
     */
    private static boolean detectOpenGLES20() {
        ActivityManager am =
        (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x20000 means OpenGL ES 2.0.
        return (info.reqGlEsVersion >= 0x20000);
    }

   private Boolean isInit = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes results by request code: 1 marks the video as returned, 10001 goes to
        // GooglePlayHelper, and any other code goes to FaceBookHelper.
        if (requestCode == 1)
            Worldship.isVideoBack = true;
        else if(requestCode == 10001)
            GooglePlayHelper.onActivityResult(requestCode,resultCode,data);
        else
        	FaceBookHelper.onActivityResult(this,requestCode,resultCode,data);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// The back key is never passed to super.onKeyDown and is reported as unhandled.
            	return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /*********推送*********/
    public static void send(String message, int id, int delay, int hour, int min) {
    	// Broadcast with action TUISONG; every extra, even the id and the icon resource id, is
    	// sent as a String.
    	Intent in = new Intent("TUISONG");
    	in.putExtra("msg", message);
    	in.putExtra("id", String.valueOf(id));
    	in.putExtra("app_name", app_name);
    	in.putExtra("package_name", package_name);
    	in.putExtra("icon", String.valueOf(R.drawable.icon));
		//id/1000 == 1: 当天指定整点
    	if(id/1000 == 1) {
    		// The id is the request code and FLAG_UPDATE_CURRENT updates the extras, so sending
    		// the same id again replaces the earlier alarm instead of adding a second one.
    		PendingIntent pi = PendingIntent.getBroadcast(Worldship.instance, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Only a time still ahead today is scheduled; calling with hour 20 at 21:00 schedules
			// nothing and does not move the alarm to tomorrow.
			if(System.currentTimeMillis() <= c.getTimeInMillis()){
				am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
			}
    	} 
    	//id/1000 == 2: 当天指定时分
    	else if(id/1000 == 2) {
    		PendingIntent pi = PendingIntent.getBroadcast(Worldship.instance, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
    		Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// MINUTE is first cleared and then set, so the result is hour:min with seconds and
			// milliseconds at zero; 2003 with 9 and 30 fires at 09:30.
			c.set(Calendar.MINUTE, min);
			if(System.currentTimeMillis() <= c.getTimeInMillis()){
				am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
			}
    	}
    	//其他消息: 延迟delay秒
    	else {
    		PendingIntent pi = PendingIntent.getBroadcast(Worldship.instance, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(System.currentTimeMillis());
			// A delay of zero or less gives a time that has already passed, and an RTC alarm whose
			// time has passed fires straight away.
			c.add(Calendar.SECOND, delay);
			am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
    	}
    	
    }
    
    public static void cancel(int id) {
        // Removes only a notification already shown with this id; an alarm set by send is left
        // pending.
        nm.cancel(id);
    }
    
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	// Kept in mGLSurfaceView so the static getGLSurfaceView can return it to removeWebView.
    	mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Asks for RGB 5-6-5 colour with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        mGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return mGLSurfaceView;
    }
    
    public static Cocos2dxGLSurfaceView getGLSurfaceView() {
    		return Worldship.instance.mGLSurfaceView;
    }
    
    public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
        // Returns a new LuaGLSurfaceView each call; it is not stored in mGLSurfaceView.
        return new LuaGLSurfaceView(this);
    }
    
}
