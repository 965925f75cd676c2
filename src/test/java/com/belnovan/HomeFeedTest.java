package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.data.IDBFacade;
import com.belnovan.event.IDBEvent;
import com.belnovan.host.Host;
import com.belnovan.service.IBBFacade;
import com.belnovan.ui.activity.Login.CreateFamily;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.DynamicItem;
import com.belnovan.ui.activity.home.DynamicListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

public class HomeFeedTest extends AppCase {

	/** The shown photo (or avatar, by id) of a feed row, once it is a picture of the given size. */
	static ImageView photoOfSize(ListView list, int width, int height) {
		return photoOfSize(list, R.id.dynamic_item_photo_iv, width, height);
	}

	static ImageView photoOfSize(ListView list, int id, int width, int height) {
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView photo = list.getChildAt(i).findViewById(id);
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
	static void drawUntil(Activity screen, Callable<Boolean> condition) throws Exception {
		String png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "screen.png").getPath();
		waitFor(() -> {
			Host.savePng(screen, png);
			return condition.call();
		});
	}

	/** Holds the database thread, with what is queued after, until the latch is counted down. */
	private static CountDownLatch holdDb(IBBFacade facade) throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		facade.addDBEvent(new IDBEvent.Stub() {
			@Override
			public void onExecute(IDBFacade db) {
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		});
		return release;
	}

	/** Waits until the screen's queued events have run, so their reads are queued at the database. */
	private static void handedOn(MainScreen main) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		main.addEvent(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** Waits until the database has run what is queued, and the screen has taken its answers. */
	private static void dbDone(IBBFacade facade) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		facade.addDBEvent(new IDBEvent.Stub() {
			@Override
			public void onExecute(IDBFacade db) {
				done.countDown();
			}
		});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		Host.idle();
	}

	/** Goes to the square and back, so the home feed reads its family again. */
	private static void backHome(MainScreen main) {
		click(main, R.id.home_titlebar_menu);
		click(main, R.id.ms_menu_guangchang);
		click(main, R.id.ms_menu_home);
	}

	private static void choose(MainScreen main, int family) {
		click(main, R.id.home_titlebar_tv);
		ListView families = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.home_chose_family_lv);
		Host.idle();
		families.getChildAt(family).performClick();
		Host.idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheFamilyPostsNewestFirstWithTheirPictures() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "赵家");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		DynamicListView list = main.findViewById(R.id.home_dongtai_lv);

		// a photo post and a text post arrive on the server; a pull fetches them
		byte[] png = png(64, 48);
		String key = name + "_1.jpg";
		String avatarKey = name + "_avatar_1.jpg";
		s3().putObject("belnovan", key, new ByteArrayInputStream(png), null);
		s3().putObject("belnovan", avatarKey, new ByteArrayInputStream(png), null);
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
		waitFor(() -> pic.length() == png.length && avatar.length() == png.length);
		// the feed draws while the photo and the avatar load and when they show, decoded at half
		// their size; also after the square
		drawUntil(main, () -> photoOfSize(list, 32, 24) != null
				&& photoOfSize(list, R.id.dynamic_item_head_iv, 32, 24) != null);
		backHome(main);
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

		// a read that answers after the screen is gone is dropped, without a failure
		IBBFacade facade = again.getFacade();
		CountDownLatch held = holdDb(facade);
		backHome(again);
		handedOn(again);
		new Instrumentation().callActivityOnDestroy(again);
		held.countDown();
		dbDone(facade);
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("belnovan")) {
			assertTrue(String.valueOf(log.throwable), !(log.throwable instanceof NullPointerException));
		}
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
		// a read of the first family, still pending when the second is chosen, is not shown there
		CountDownLatch held = holdDb(again.getFacade());
		backHome(again);
		choose(again, 1);
		held.countDown();
		handedOn(again);
		dbDone(again.getFacade());
		assertEquals(Arrays.asList(), shown(list));
		assertEquals("周家", ((TextView) again.findViewById(R.id.home_titlebar_tv)).getText().toString());
		pull(list, 0, 100, 450, 450);
		waitFor(() -> shown(list).equals(Arrays.asList("周家的")));

		// nor does it keep the second family's own posts from being read
		choose(again, 0);
		waitFor(() -> shown(list).equals(Arrays.asList("孙家的")));
		held = holdDb(again.getFacade());
		backHome(again);
		choose(again, 1);
		held.countDown();
		waitFor(() -> shown(list).equals(Arrays.asList("周家的")));
	}

	@Test
	public void theListRefreshesOnAPullOnceAtATimeAndReportsItsScrolling() {
		DynamicListView list = new DynamicListView(RuntimeEnvironment.getApplication(), null);
		int[] refreshes = { 0 };
		list.setOnRefreshListener(() -> refreshes[0]++);
		// a tap at the top is no pull
		touch(list, 10, 10);
		assertEquals(0, refreshes[0]);
		touch(list, 0, 100, 450, 450);
		assertEquals(1, refreshes[0]);
		// dragging up, then down again, while it refreshes starts no second refresh
		touch(list, 450, 300, 900, 900, 900);
		assertEquals(1, refreshes[0]);

		List<Integer> states = new ArrayList<Integer>();
		list.addOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				states.add(scrollState);
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 50; i++) {
			rows.add("row" + i);
		}
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, rows));
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.smoothScrollBy(300, 100);
		assertEquals(Arrays.asList(AbsListView.OnScrollListener.SCROLL_STATE_FLING), states);
	}
}
