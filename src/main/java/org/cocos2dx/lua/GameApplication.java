/*
 * Configures the app process at startup: it gives WebView its own data directory on Android P and
 * later, then starts Umeng analytics and push, and finally MobSDK. The push callbacks pass message
 * extras to the game through SdkUtils. When SdkUtils reports the activity as not in the
 * background, the extras go out at once as a JSON string. A notification clicked while the app is
 * in the background hands its JSON to SdkUtils.setNotificationInfo instead. Registration stores
 * the device token on success, and both outcomes broadcast UPDATE_STATUS_ACTION.
 */
package org.cocos2dx.lua;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.mob.MobSDK;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.cocos2dx.lib.SdkUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GameApplication extends MultiDexApplication {

	private static final String TAG = GameApplication.class.getName();
	/**
	 * Sent after push registration ends, whether it succeeded or failed.
	 */
	public static final String UPDATE_STATUS_ACTION = "com.umeng.message.example.action.UPDATE_STATUS";

	/**
	 * Only a process with exactly this name gets a WebView data directory suffix.
	 */
	private static final String PROCESSNAME = "com.wellavex.oblevel.android";

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs first because setDataDirectorySuffix only takes effect before the process first
		// loads WebView.
		initWebView();
		// The fourth argument is the SDK's device type, and the last is the push message secret;
		// this call must come before PushAgent is used.
		UMConfigure.init(this,"YOUR_UMENG_APP_KEY","Umeng",1,"YOUR_UMENG_MESSAGE_SECRET");

		PushAgent mPushAgent = PushAgent.getInstance(this);

		Log.d(TAG, "GameApplication================onCreate");

		mPushAgent.setPushCheck(false);

		//设置通知栏任务栏显示通知数
		mPushAgent.setDisplayNotificationNumber(10);

		//客户端收到通知并触发点击事件后处理
		mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler(){
			// Shows the custom payload in a long toast and logs it; nothing is passed to SdkUtils
			// on this path.
			public void dealWithCustomAction(Context context, UMessage msg) {
				Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
				for (Map.Entry<String, String> entry: msg.extra.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();

				}

				Log.d(TAG, "notificationClickHandler: "+msg.custom);
				for (Map.Entry<String, String> entry: msg.extra.entrySet()) {
				}
			}

			@Override
			public void launchApp(Context context, UMessage msg) {

				Log.d(TAG, "launchApp================gogogo: "+msg.custom);
				// Every extra is copied in as a string; a failing put is printed, and the loop
				// goes on with the next key.
				JSONObject info = new JSONObject();

				for (Map.Entry<String, String> entry: msg.extra.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();

					try {
						info.put(key,value);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					Log.d(TAG, "launchApp================key: "+key);
					Log.d(TAG, "launchApp================value: "+value);
				}

				// Foreground example: extras {type: gift} become
				// {"type":"gift","defaultTouch":"true"} and are delivered now; in the background,
				// the JSON without defaultTouch goes to setNotificationInfo.
				boolean isBackGroundNew = SdkUtils.isBackground(SdkUtils.getActivity());
				Log.d(TAG, "launchApp===isBackGroundnew============="+isBackGroundNew);
				if(!isBackGroundNew) {
					try {
						info.put("defaultTouch","true");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.d(TAG, "setNotificationInfo================info: "+info.toString());
					SdkUtils.runNotificationCallbackNew(info.toString());
				}
				else {
					Log.d(TAG, "setNotificationInfo================111111111: "+info.toString());
					SdkUtils.setNotificationInfo(info.toString());

				}
				// Runs in both branches, so the SDK's default launch handling follows the
				// hand-off.
				super.launchApp(context, msg);
			}
		});

		// Turns off showing the notification while the app is in the foreground.
		mPushAgent.setNotificaitonOnForeground(false);

		mPushAgent.setMessageHandler(new UmengMessageHandler() {
			@Override
			public void dealWithNotificationMessage(Context context, UMessage uMessage) {

				boolean isBackGround = SdkUtils.isBackground(SdkUtils.getActivity());
				Log.d(TAG, "dealWithNotificationMessage================"+isBackGround);
				// In the foreground, extras are packed like in launchApp but without the
				// defaultTouch key that a click adds.
				if(!isBackGround) {

					JSONObject json = new JSONObject();
					for (Map.Entry<String, String> entry: uMessage.extra.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();

						try {
							json.put(key,value);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.d(TAG, "dealWithNotificationMessage================key: "+key);
						Log.d(TAG, "dealWithNotificationMessage================value: "+value);
					}

					Log.d(TAG, "dealWithNotificationMessage================info: "+json.toString());
					SdkUtils.runNotificationCallbackNew(json.toString());
				}
				// Always called, so the SDK's default handling runs in both states.
				super.dealWithNotificationMessage(context, uMessage);
			}

			@Override
			public Notification getNotification(Context context, UMessage uMessage) {
				boolean isBackGround = SdkUtils.isBackground(SdkUtils.getActivity());
				Log.d(TAG, "getNotification================"+isBackGround);
				// In the foreground, only the message text goes to the older string callback, and
				// the notification is still built by super.
				if(!isBackGround) {
					SdkUtils.runNotificationCallback(uMessage.text);

				}
				return super.getNotification(context, uMessage);
			}
		});



		Log.d(TAG, "mPushAgent.register===================");
		mPushAgent.register(new IUmengRegisterCallback() {
			@Override
			public void onSuccess(String s) {
				Log.d(TAG, "register sucess=============");

				Log.d(TAG, "device token: " + s);
				// The token is stored before the broadcast, so listeners can read it.
				SdkUtils.setNotificationToken(s);
				sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
			}

			@Override
			public void onFailure(String s, String s1) {
				Log.d(TAG, "register failed: " + s + " " + s1);
				// Broadcasts on failure too, so listeners learn that registration has finished.
				sendBroadcast(new Intent(UPDATE_STATUS_ACTION));
			}
		});

		MobSDK.init(this);
	}

	private void initWebView() {

		// From API 28, a WebView data directory can't be shared between processes, and
		// setDataDirectorySuffix exists only from that level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			String processName = getProcessName(this);
			Log.d("webview",processName);
			// A null process name fails this check, so no suffix is set.
			if (PROCESSNAME.equals(processName)){
				WebView.setDataDirectorySuffix(processName);

			}



		}

	}

	/**
	 * Scans the running app processes for the pid of this process; returns null for a null context
	 * or when no entry matches.
	 */
	private String getProcessName(Context context) {
		if (context == null) {
			return null;
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
			if (processInfo.pid == android.os.Process.myPid()) {
				return processInfo.processName;
			}
		}
		return null;
	}





	/**
	 * 解决方法数超65535问题
	 */
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Comes after super so the base context is attached, and before onCreate so classes in
		// secondary dex files can be loaded there.
		MultiDex.install(this);
	}

}
