/*
 * Robolectric tests of the login screen, built on AppCase's helpers. They check that registering
 * creates the user on the server and leads to SettingPersonal, that a taken name and a wrong
 * password each bring up the matching error tip, that an empty password starts no screen, and that
 * taps made before the service connects leave no loading dialog blocking the screen.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.belnovan.config.AppKeys;
import com.belnovan.host.Host;
import com.belnovan.ui.activity.Login.Login;
import com.belnovan.ui.activity.Login.SettingPersonal;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppCase {

	/**
	 * Waits until the tip is visible and also carries the expected text, so an earlier tip with
	 * other text does not count.
	 */
	private static void waitForTip(Login login, int resId) throws Exception {
		TextView tip = login.findViewById(R.id.login_error_tip_tv);
		String text = RuntimeEnvironment.getApplication().getString(resId);
		waitFor(() -> tip.getVisibility() == View.VISIBLE && text.equals(tip.getText().toString()));
	}

	/** The loading dialog that a tap shows is gone again: the screen takes taps. */
	private static void assertNotBlocked() {
		// No dialog at all (null) also passes.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertFalse(loading != null && loading.isShowing());
	}

	@Test
	public void registerMakesTheUserAndATakenNameIsRefused() throws Exception {
		String name = newName();
		Activity next = register(name, "pw1");
		assertEquals(SettingPersonal.class, next.getClass());
		// The user item is written asynchronously, so it is polled before being read.
		waitFor(() -> item("belnovanUserDb", new AttributeValue().withS(name), null) != null);
		Map<String, AttributeValue> user = item("belnovanUserDb", new AttributeValue().withS(name), null);
		// The queue URL stored on the server must equal the one kept on the device under
		// genQueueUrlKey.
		assertEquals(local().getString(AppKeys.genQueueUrlKey(name), ""), user.get("queueUrl").getS());

		// Login is opened directly to try the same name again with another password.
		Login login = Host.launch(Login.class, new Intent());
		type(login, R.id.login_username_et, name);
		type(login, R.id.login_password_et, "pw2");
		click(login, R.id.login_register_tv);
		waitForTip(login, R.string.register_failed);
	}

	@Test
	public void registerWithAnEmptyPasswordSendsNothing() throws Exception {
		String name = newName();
		Login login = openLogin();
		type(login, R.id.login_username_et, name);
		click(login, R.id.login_register_tv);
		// No screen may start within 500 ms, and the screen must still take taps afterwards.
		assertNull(Host.waitForStarted(500));
		assertNotBlocked();
		click(login, R.id.login_login_tv);
		assertNull(Host.waitForStarted(500));
		assertNotBlocked();
		// the name is still free
		type(login, R.id.login_password_et, "pw");
		click(login, R.id.login_register_tv);
		// Registering now reaches SettingPersonal, so the earlier taps with an empty password left
		// no user behind.
		assertEquals(SettingPersonal.class, next().getClass());
	}

	@Test
	public void loginChecksThePassword() throws Exception {
		String name = newName();
		register(name, "secret");

		Login login = Host.launch(Login.class, new Intent());
		type(login, R.id.login_username_et, name);
		type(login, R.id.login_password_et, "wrong");
		click(login, R.id.login_login_tv);
		waitForTip(login, R.string.login_failed);

		// The same screen is reused after the failure, so the right password only has to be typed
		// over the wrong one.
		type(login, R.id.login_password_et, "secret");
		click(login, R.id.login_login_tv);
		assertEquals(SettingPersonal.class, next().getClass());
		// the account is kept, not its password
		assertNotEquals("secret", local().getString(AppKeys.KEY_PASSWORD, "secret"));
	}

	@Test
	public void tapsBeforeTheServiceConnectsCanBeMadeAgain() throws Exception {
		// not yet visible: the service connects on the main thread's next turn, after the taps
		Login login = Robolectric.buildActivity(Login.class).create().start().resume().get();
		type(login, R.id.login_username_et, newName());
		type(login, R.id.login_password_et, "pw");
		// performClick is used instead of click() so that Host.idle does not run between the taps,
		// and both land before the service connects.
		login.findViewById(R.id.login_register_tv).performClick();
		login.findViewById(R.id.login_login_tv).performClick();
		// Lets the service connect. Any loading dialog the early taps showed must be gone by then.
		Host.idle();
		assertNotBlocked();
		// registering logs in at once
		click(login, R.id.login_register_tv);
		// The name from the early taps is still free, so this registration succeeds.
		assertEquals(SettingPersonal.class, next().getClass());
	}
}
