/*
 * Seeds thirteen posts newer than the rest and checks the square tab of MainScreen. Twelve square
 * posts alternate between this family and family "999", and a thirteenth carries a different last
 * argument and must not show. The share word shows on home but not on the square's title bar. The
 * first page holds the ten newest, newest first, and the newest author's avatar comes from S3 at
 * half size. The foot loads the last two posts, and one more click shows its spinner and then
 * hides it once the page comes back empty.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.belnovan.config.AppKeys;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.DynamicListView;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class SquareTest extends AppCase {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsPublicPostsOfAllFamiliesNewestFirstPaged() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "褚家");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		// above every other post on the server
		long base = System.currentTimeMillis() * 100;
		for (int i = 1; i <= 12; i++) {
			// Even i goes to this family and odd i to "999", so the square mixes both families.
			seedPost(i % 2 == 0 ? familyId : "999", base + i, "广场" + i, 1);
		}
		// Has the highest range key, yet the first row must still be post 12, so this one must not
		// be listed.
		seedPost(familyId, base + 13, "家里的", 0);
		// the newest one's author has an avatar, on S3 only
		s3().putObject("belnovan", name + "_avatar_1", new ByteArrayInputStream(png(64, 48)), null);
		// Fetches post 12's row by hash 1 and range base+12 and writes it back with an avatarUrl
		// added.
		Map<String, AttributeValue> newest = item("guangChangDb", new AttributeValue().withN("1"),
				new AttributeValue().withN(String.valueOf(base + 12)));
		newest.put("avatarUrl", new AttributeValue(name + "_avatar_1"));
		dynamo().putItem(new PutItemRequest("guangChangDb", newest));

		assertTrue(wordShown(main.findViewById(R.id.ms_main_home), "分享"));
		click(main, R.id.home_titlebar_menu);
		click(main, R.id.ms_menu_guangchang);
		// the square has no share action, so its title bar shows neither the button nor its word
		assertFalse(wordShown(main.findViewById(R.id.ms_main_guangchang), "分享"));
		DynamicListView list = main.findViewById(R.id.guangchang_dongtai_lv);
		waitFor(() -> shown(list).size() == 10);
		assertEquals("广场12", shown(list).get(0));
		// Ten rows, post 12 down to post 3.
		assertEquals("广场3", shown(list).get(9));
		// shown once downloaded, decoded at half its size
		HomeFeedTest.drawUntil(main, () -> HomeFeedTest.photoOfSize(list, R.id.dynamic_item_head_iv, 32, 24) != null);
		list.getFootView().performClick();
		waitFor(() -> shown(list).size() > 10);
		// The second page appends the two oldest, posts 2 and 1.
		assertEquals(Arrays.asList("广场2", "广场1"), shown(list).subList(10, 12));
		// a page past the last post is empty, and the foot stops waiting for it
		View waiting = list.getFootView().findViewById(R.id.listview_footer_pb);
		list.getFootView().performClick();
		// The spinner shows as soon as the click is handled, before the empty page returns.
		assertEquals(View.VISIBLE, waiting.getVisibility());
		waitFor(() -> waiting.getVisibility() == View.GONE);
	}

	/**
	 * Searches depth first. A view that is not VISIBLE hides its whole subtree, and the first
	 * TextView whose text equals the word gives true.
	 */
	private static boolean wordShown(View view, String word) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && word.contentEquals(((TextView) view).getText())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (wordShown(group.getChildAt(i), word)) {
					return true;
				}
			}
		}
		return false;
	}
}
