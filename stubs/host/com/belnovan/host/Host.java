/*
 * The stand-in host: does what Android does to run the app under Robolectric. It creates
 * FBService and serves its binder to bindService, launches activities and follows the screens
 * that they start, and describes or pictures a screen.
 */
package com.belnovan.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovan.FBService;
import com.belnovan.service.aws.PropertyLoader;
import com.belnovan.stub.StandInServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class Host {

	/**
	 * Starts the stand-in server on the port of the app's settings, once: a server that already
	 * serves that port is kept.
	 */
	public static void startServer() throws IOException {
		String tvm = PropertyLoader.getInstance().getTokenVendingMachineURL();
		try {
			StandInServer.start(Integer.parseInt(tvm.substring(tvm.lastIndexOf(':') + 1)));
		} catch (BindException e) {
			// started before, by an earlier run in this JVM
		}
	}
	/** Creates FBService as Android would and hands its binder to every bindService. */
	public static ServiceController<FBService> startService() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<FBService> service = Robolectric.buildService(FBService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.belnovan", "com.belnovan.FBService"),
				service.get().onBind(new Intent()));
		return service;
	}

	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs what the main thread has queued, the due timers included. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits, running the main thread, until the app starts an activity, and returns its intent;
	 * null when none is started in time.
	 */
	public static Intent waitForStarted(long millis) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(20);
		}
		return null;
	}

	/** Launches the activity that the intent names, as Android would for startActivity. */
	public static Activity follow(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return launch(type, intent);
	}

	/** The texts shown on the screen, one a line. */
	public static String visibleTexts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				sb.append(text).append('\n');
			} else if (hint != null && hint.length() > 0) {
				sb.append('(').append(hint).append(")\n");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				sb.append(visibleTexts(group.getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** Draws the screen into a PNG file. */
	public static void savePng(Activity activity, String path) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
				Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
