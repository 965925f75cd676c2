package com.belnovan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belnovan.config.AppSettings;
import com.belnovan.host.Host;
import com.belnovan.ui.activity.Login.CreateFamily;
import com.belnovan.ui.activity.Login.Login;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.Welcome;

import org.junit.Test;

public class WelcomeTest extends AppCase {

	private static Class<?> routed() throws Exception {
		AppSettings.getInstance().clear();
		Host.launch(Welcome.class, new Intent(Intent.ACTION_MAIN));
		return next().getClass();
	}

	@Test
	public void freshInstallGoesToLogin() throws Exception {
		assertEquals(Login.class, routed());
	}

	@Test
	public void anAccountGoesToItsFamilyOrToMakeOne() throws Exception {
		register(newName(), "pw");
		assertEquals(CreateFamily.class, routed());
		createFamily(Host.launch(CreateFamily.class, new Intent()), "卫家", "112233");
		assertEquals(MainScreen.class, routed());
	}
}
