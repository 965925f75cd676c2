/*
 * The start: runs the app on its stand-in host, with the stand-in server on the port that the
 * app's settings name. It creates the application and FBService,
 * launches the launcher activity Welcome, lets its routing run, then prints the title and texts
 * of the screen it reached and saves a picture of it in target/screen.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.belnovan.host;

import android.app.Activity;
import android.content.Intent;

import com.belnovan.ui.activity.Welcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.startServer();
		Host.startService();
		Activity screen = Host.launch(Welcome.class, new Intent(Intent.ACTION_MAIN));
		Intent next = Host.waitForStarted(20000);
		for (; next != null; next = Host.waitForStarted(2000)) {
			screen = Host.follow(next);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + screen.getTitle());
		System.out.print(Host.visibleTexts(screen.getWindow().getDecorView()));
		Host.savePng(screen, "target/screen.png");
		System.out.println("Picture: target/screen.png");
	}
}
