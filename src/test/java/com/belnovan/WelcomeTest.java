/*
 * Clears AppSettings, launches Welcome and reports which screen it routes to. A fresh install goes
 * to Login. A registered account without a family goes to CreateFamily, and one with a family goes
 * to MainScreen. Mounted external storage that cannot be written still reaches Login, with a local
 * root other than /belnovan.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.os.Environment;

import com.belnovan.config.AppSettings;
import com.belnovan.host.Host;
import com.belnovan.ui.activity.Login.CreateFamily;
import com.belnovan.ui.activity.Login.Login;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.Welcome;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class WelcomeTest extends AppCase {

	private static Class<?> routed() throws Exception {
		// Cleared first, so each routing starts from settings read anew rather than values left by
		// an earlier launch.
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
		// The family is made on a CreateFamily launched directly, and routing runs again
		// afterwards.
		createFamily(Host.launch(CreateFamily.class, new Intent()), "卫家", "112233");
		assertEquals(MainScreen.class, routed());
	}

	@Test
	public void mountedButUnwritableStorageFallsBack() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A directory that does not exist, so the mounted storage cannot be written.
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/no/sdcard"));
		assertEquals(Login.class, routed());
		// The local root must have moved off the storage path.
		assertNotEquals("/belnovan", AppSettings.getInstance().getLocalRootPath());
	}
}
