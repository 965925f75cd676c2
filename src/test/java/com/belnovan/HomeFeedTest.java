package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.host.Host;
import com.belnovan.ui.activity.Login.CreateFamily;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.DynamicItem;
import com.belnovan.ui.activity.home.DynamicListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class HomeFeedTest extends AppCase {

	/** The shown photo of the feed's photo row, once it is a picture of the given size. */
	private static ImageView photoOfSize(ListView list, int width, int height) {
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView photo = list.getChildAt(i).findViewById(R.id.dynamic_item_photo_iv);
			if (photo != null && photo.getVisibility() == View.VISIBLE
					&& photo.getDrawable() instanceof BitmapDrawable) {
				Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
				if (shown.getWidth() == width && shown.getHeight() == height) {
					return photo;
				}
			}
		}
		return null;
	}

	/** Draws the screen, as the start does, until the condition holds. */
	private static void drawUntil(Activity screen, Callable<Boolean> condition) throws Exception {
		String png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen.png").getPath();
		waitFor(() -> {
			Host.savePng(screen, png);
			return condition.call();
		});
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheFamilyPostsNewestFirstWithTheirPictures() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "赵家");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		DynamicListView list = main.findViewById(R.id.home_dongtai_lv);

		// a photo post and a text post arrive on the server; a pull fetches them
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String key = name + "_1.jpg";
		String avatarKey = name + "_avatar_1.jpg";
		s3().putObject("belnovan", key, new ByteArrayInputStream(png.toByteArray()), null);
		s3().putObject("belnovan", avatarKey, new ByteArrayInputStream(png.toByteArray()), null);
		seedPost(familyId, 1, "旧的", 0);
		DynamicItem photo = new DynamicItem();
		photo.setmFamilyId(familyId);
		photo.setDynamicId("2");
		photo.setDynamicType("type_photo");
		photo.setLargePicUrl(key);
		photo.setmAvatarUrl(avatarKey);
		photo.setUpdateTime(System.currentTimeMillis());
		dynamo().putItem(new PutItemRequest("dynamicDb", photo.toAttributeMap()));
		pull(list, 0, 100, 450, 450);
		waitFor(() -> shown(list).size() == 2);
		assertEquals(Arrays.asList("", "旧的"), shown(list));
		// the newest id is kept for the notifications
		assertEquals(2, local().getLong(AppKeys.genFamilyMaxDynamicIdKey(familyId), 0));
		File pic = new File(AppSettings.getInstance().getPicFilePathByUrlKey(key));
		File avatar = new File(AppKeys.genAvatarFilePath(avatarKey));
		waitFor(() -> pic.length() == png.size() && avatar.length() == png.size());
		// the feed draws while the photo loads and when it shows, decoded at half its size; also
		// after the square
		drawUntil(main, () -> photoOfSize(list, 32, 24) != null);
		click(main, R.id.home_titlebar_menu);
		click(main, R.id.ms_menu_guangchang);
		click(main, R.id.ms_menu_home);
		drawUntil(main, () -> photoOfSize(list, 32, 24) != null);
	}

	@Test
	public void theFootLoadsOlderPostsFromTheLocalDatabase() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "钱家");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		for (int gid = 1; gid <= 12; gid++) {
			seedPost(familyId, gid, "帖" + gid, 0);
		}
		pull(main.findViewById(R.id.home_dongtai_lv), 0, 100, 450, 450);
		waitFor(() -> local().getLong(AppKeys.genFamilyMaxDynamicIdKey(familyId), 0) == 12);
		main.finish();

		// next time the newest page comes from the local database, and the foot loads the rest
		MainScreen again = Host.launch(MainScreen.class, new Intent());
		DynamicListView list = again.findViewById(R.id.home_dongtai_lv);
		waitFor(() -> shown(list).size() == 10);
		assertEquals("帖12", shown(list).get(0));
		list.getFootView().performClick();
		waitFor(() -> shown(list).size() == 12);
		assertEquals(Arrays.asList("帖2", "帖1"), shown(list).subList(10, 12));
	}

	@Test
	public void theFamilyChooserSwitchesFamilies() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "孙家");
		String first = local().getString(AppKeys.genFamilyIdKey(name), "");
		Activity create = Host.launch(CreateFamily.class, new Intent());
		createFamily(create, "周家", "654321");
		String second = local().getString(AppKeys.genFamilyIdKey(name), "").split(",")[1];
		seedPost(first, 1, "孙家的", 0);
		seedPost(second, 1, "周家的", 0);
		main.finish();

		MainScreen again = Host.launch(MainScreen.class, new Intent());
		DynamicListView list = again.findViewById(R.id.home_dongtai_lv);
		waitFor(() -> shown(list).equals(Arrays.asList("孙家的")));
		click(again, R.id.home_titlebar_tv);
		ListView families = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.home_chose_family_lv);
		Host.idle();
		families.getChildAt(1).performClick();
		Host.idle();
		assertEquals("周家", ((TextView) again.findViewById(R.id.home_titlebar_tv)).getText().toString());
		pull(list, 0, 100, 450, 450);
		waitFor(() -> shown(list).equals(Arrays.asList("周家的")));
	}
}
