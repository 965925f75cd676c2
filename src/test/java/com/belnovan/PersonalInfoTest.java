/*
 * Drives the personal-info screen reached after registering. On commit, a typed nickname and email
 * and an avatar picked from the album are saved to the user table, the avatar is uploaded to S3,
 * and the create-family screen follows. The other tests check that a reopened screen shows the
 * stored avatar and that a commit with no account only shows a toast. They also check that a
 * cancelled camera still lets the info be saved, and that a commit while the service cannot bind
 * leaves no dialog showing.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.belnovan.host.Host;
import com.belnovan.ui.activity.Login.CreateFamily;
import com.belnovan.ui.activity.Login.SettingPersonal;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class PersonalInfoTest extends AppCase {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void savesTheInfoAndUploadsTheAvatar() throws Exception {
		String name = newName();
		Activity personal = register(name, "pw");
		type(personal, R.id.setting_personal_nicknameet, "阿美");
		type(personal, R.id.setting_personal_emailet, "amy@example.com");

		// the avatar comes from the album, and shows once it is saved
		click(personal, R.id.setting_personalinfo_avatariv);
		// Tapping the avatar opens a popup, and its album entry starts a picker for a result.
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				R.id.get_pic_album);
		// The pick request is kept so it can be answered below; one started activity is also taken
		// off the application's record.
		ShadowActivity.IntentForResult pick = shadowOf(personal).getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The album's answer is a 40 × 20 PNG written to the cache dir and returned as a file URI.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(png(40, 20));
		out.close();
		// RESULT_OK with that URI is what the screen loads the avatar from.
		shadowOf(personal).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		ImageView avatarView = personal.findViewById(R.id.setting_personalinfo_avatariv);
		// The drawable held before the result; waiting for a different instance waits until the
		// picked picture has loaded.
		Drawable before = avatarView.getDrawable();
		waitFor(() -> avatarView.getDrawable() != before);
		// it is the picked picture, decoded at half its size
		Bitmap shown = ((BitmapDrawable) avatarView.getDrawable()).getBitmap();
		// Half of 40 × 20 is 20 × 10.
		assertEquals(20, shown.getWidth());
		assertEquals(10, shown.getHeight());

		// Commit saves the info and moves on to CreateFamily.
		click(personal, R.id.setting_personal_commit_tv);
		assertEquals(CreateFamily.class, next().getClass());
		// The user item is looked up by the account name as its hash key.
		Map<String, AttributeValue> user = item("belnovanUserDb", new AttributeValue().withS(name), null);
		assertEquals("阿美", user.get("nickName").getS());
		assertEquals("amy@example.com", user.get("email").getS());
		String avatar = user.get("avatarUrl").getS();
		// The stored avatar key starts with the name and "_avatar_", and an object under that key
		// with a nonzero length must exist in the belnovan bucket.
		assertTrue(avatar.startsWith(name + "_avatar_"));
		assertTrue(s3().getObjectMetadata("belnovan", avatar).getContentLength() > 0);
		// opened again, the screen shows the saved avatar, decoded at half its size
		ImageView saved = Host.launch(SettingPersonal.class, new Intent())
				.findViewById(R.id.setting_personalinfo_avatariv);
		// The reopened screen's avatar is 10 × 5, half of the 20 × 10 shown after the pick; a
		// width of 10 marks that it has loaded.
		waitFor(() -> saved.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) saved.getDrawable()).getBitmap().getWidth() == 10);
		assertEquals(5, ((BitmapDrawable) saved.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void withNoAccountNothingIsSaved() throws Exception {
		// Nothing was registered, so there is no account and the commit only shows the warning
		// toast.
		SettingPersonal personal = Host.launch(SettingPersonal.class, new Intent());
		click(personal, R.id.setting_personal_commit_tv);
		waitForToast(R.string.setting_invalid_without_account);
	}

	@Test
	public void aCancelledCameraStillSavesTheInfo() throws Exception {
		String name = newName();
		Activity personal = register(name, "pw");
		type(personal, R.id.setting_personal_nicknameet, "阿强");
		click(personal, R.id.setting_personalinfo_avatariv);
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				R.id.get_pic_take_photo);
		// The capture request is answered with RESULT_CANCELED and no data.
		ShadowActivity.IntentForResult capture = shadowOf(personal).getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(personal).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);

		// Even with no avatar, the commit still saves the nickname and moves on.
		click(personal, R.id.setting_personal_commit_tv);
		assertEquals(CreateFamily.class, next().getClass());
		Map<String, AttributeValue> user = item("belnovanUserDb", new AttributeValue().withS(name), null);
		assertEquals("阿强", user.get("nickName").getS());
	}

	@Test
	public void aCommitBeforeTheServiceConnectsFreesTheScreen() throws Exception {
		register(newName(), "pw");
		// Binding to FBService is made to fail, so the screen never gets its service.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName("com.belnovan", "com.belnovan.FBService"));
		SettingPersonal personal = Host.launch(SettingPersonal.class, new Intent());
		click(personal, R.id.setting_personal_commit_tv);
		// Even with the service never connected, the commit must leave no dialog showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
