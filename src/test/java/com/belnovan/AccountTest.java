package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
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
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppCase {

	private static void waitForTip(Login login, int resId) throws Exception {
		TextView tip = login.findViewById(R.id.login_error_tip_tv);
		String text = RuntimeEnvironment.getApplication().getString(resId);
		waitFor(() -> tip.getVisibility() == View.VISIBLE && text.equals(tip.getText().toString()));
	}

	@Test
	public void registerMakesTheUserAndATakenNameIsRefused() throws Exception {
		String name = newName();
		Activity next = register(name, "pw1");
		assertEquals(SettingPersonal.class, next.getClass());
		waitFor(() -> item("belnovanUserDb", new AttributeValue().withS(name), null) != null);
		Map<String, AttributeValue> user = item("belnovanUserDb", new AttributeValue().withS(name), null);
		assertEquals(local().getString(AppKeys.genQueueUrlKey(name), ""), user.get("queueUrl").getS());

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
		assertNull(Host.waitForStarted(500));
		// the name is still free
		type(login, R.id.login_password_et, "pw");
		click(login, R.id.login_register_tv);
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

		type(login, R.id.login_password_et, "secret");
		click(login, R.id.login_login_tv);
		assertEquals(SettingPersonal.class, next().getClass());
		// the account is kept, not its password
		assertNotEquals("secret", local().getString(AppKeys.KEY_PASSWORD, "secret"));
	}
}
