/*
 * Drives the main screen's side menu. Each of the home, square and settings entries shows its own
 * space and hides the other two. A first back press only warns with a toast, and the second
 * finishes the screen. The exit entry finishes a new instance and stops FBService.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.belnovan.host.Host;
import com.belnovan.ui.activity.MainScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppCase {

	/**
	 * Passes only if the given space is the single visible one of the three; for example,
	 * ms_main_setting requires home and square to be hidden.
	 */
	private static void assertShown(Activity main, int space) {
		for (int id : new int[] { R.id.ms_main_home, R.id.ms_main_guangchang, R.id.ms_main_setting }) {
			assertEquals(id == space, main.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}

	/**
	 * Sends both the down and the up of the back key, then idles so that whatever the key posted
	 * has run before the asserts.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.idle();
	}

	@Test
	public void menuSwitchesSpacesBackTwiceLeavesAndExitStopsTheService() throws Exception {
		MainScreen main = toMainScreen(newName(), "周家");
		click(main, R.id.home_titlebar_menu);
		click(main, R.id.ms_menu_guangchang);
		assertShown(main, R.id.ms_main_guangchang);
		click(main, R.id.ms_menu_setting);
		assertShown(main, R.id.ms_main_setting);
		click(main, R.id.ms_menu_home);
		assertShown(main, R.id.ms_main_home);

		back(main);
		assertEquals("再按一次返回键退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());

		// A fresh instance is launched, since the first one has finished.
		main = Host.launch(MainScreen.class, new Intent());
		click(main, R.id.ms_menu_exit);
		assertTrue(main.isFinishing());
		// Exit must also stop the background service, which is the next stopped-service intent.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(FBService.class.getName(), stopped.getComponent().getClassName());
	}
}
