package com.belnovan;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.belnovan.config.AppSettings;
import com.belnovan.host.AppRunner;
import com.belnovan.host.Host;
import com.belnovan.ui.activity.Login.Login;
import com.belnovan.ui.activity.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class WelcomeTest {

	@Test
	public void freshInstallGoesToLogin() throws Exception {
		// the settings singleton outlives earlier tests in this JVM
		AppSettings.getInstance().clear();
		Host.startService();
		Host.launch(Welcome.class, new Intent(Intent.ACTION_MAIN));
		Intent next = Host.waitForStarted(20000);
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		Host.follow(next);
	}
}
