/*
 * Startup screen: it sets up Umeng error reporting, online config, update checks and feedback
 * notifications, and tunes the Dalvik heap. On each onStart it queues one event on mProcessor.
 * That event copies the stored preferences into AppSettings, starts the background service, and
 * sends the user to Login, CreateFamily or MainScreen, depending on whether an account and a
 * family id are configured. The order inside the event matters, because jump reads values that
 * initSettings has just loaded.
 */
package com.belnovan.ui.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.belnovan.R;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.event.EventProcessor;
import com.belnovan.event.IEvent;
import com.belnovan.ui.activity.Login.CreateFamily;
import com.belnovan.ui.activity.Login.Login;
import com.belnovan.ui.activity.Login.SettingPersonal;
import com.belnovan.util.FBLog;
import com.belnovan.util.UtilFuncs;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;

import dalvik.system.VMRuntime;

import java.util.Map;
import java.util.Set;

public class Welcome extends Activity {

	private final boolean isLog = true;
	private final String LOGTAG = "Welcome";

	/**
	 * Created in onCreate and destroyed in onDestroy; onStart queues the startup event on it.
	 */
	private EventProcessor mProcessor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);

		UmengUpdateAgent.update(this);
		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.NotificationBar);

		// 调整 Dalvik 堆的利用率和最小大小
		VMRuntime.getRuntime().setTargetHeapUtilization(0.8f);
		// 12 * 1024 * 1024 = 12,582,912 bytes, a 12 MiB floor for the heap.
		VMRuntime.getRuntime().setMinimumHeapSize(12 * 1024 * 1024);

		mProcessor = new EventProcessor("Welcome");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProcessor.destroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		IEvent event = new IEvent() {

			@Override
			public void process() {
				initSettings();
				startService();
				jump();
			}
		};

		mProcessor.addEvent(event);
	}

	/**
	 * With no account the user goes to Login, whatever the family. An account with a null or empty
	 * family id goes to CreateFamily, and both set go to MainScreen. Every target finishes this
	 * screen.
	 */
	private void jump() {
		if (AppSettings.getInstance().isConfigAccount()) {
			// 配置了帐号
			if (!UtilFuncs.isStrNullOrEmpty(AppSettings.getInstance()
					.getFamilyId())) {
				// 配置了家庭
				gotoMain();
			} else {
				// 没有配置家庭
				gotoCreateFamily();
			}
		} else {
			// 没有配置帐号
			gotoLogin();
		}
	}

	/**
	 * Opens SettingPersonal with the same flags as the other targets and finishes this screen.
	 */
	public void test() {
		Intent intent = new Intent();
		intent.setClass(this, SettingPersonal.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void startService() {
		Intent intent = new Intent();
		// Named by an explicit component, so only that service class in this package is started.
		intent.setComponent(new ComponentName("com.belnovan",
				"com.belnovan.FBService"));
		startService(intent);
	}

	/**
	 * Every stored entry is copied into AppSettings as text through String.valueOf, so a stored
	 * boolean true becomes "true". Any exception is logged, and startup still goes on to jump with
	 * whatever had been loaded.
	 */
	private void initSettings() {
		try {
			AppSettings.getInstance().createLocalFolder();
			
			LocalData ld = new LocalData(this);
			Map<String, ?> map = ld.getAll();
			if (map != null) {
				Set<String> keys = map.keySet();
				for (String key : keys) {
					AppSettings.getInstance()
							.putKeyValue(key, String.valueOf(map.get(key)));
				}
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	private void gotoMain() {
		Intent intent = new Intent();
		intent.setClass(this, MainScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
	}

	private void gotoCreateFamily() {
		Intent intent = new Intent();
		intent.setClass(this, CreateFamily.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
	}

	private void gotoLogin() {
		Intent intent = new Intent();
		intent.setClass(this, Login.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
	}

}
