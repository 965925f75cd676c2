package com.belnovan;

import static org.junit.Assert.assertEquals;

import com.belnovan.config.AppKeys;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.DynamicListView;

import java.util.Arrays;

import org.junit.Test;

public class SquareTest extends AppCase {

	@Test
	public void showsPublicPostsOfAllFamiliesNewestFirstPaged() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "褚家");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		// above every other post on the server
		long base = System.currentTimeMillis() * 100;
		for (int i = 1; i <= 12; i++) {
			seedPost(i % 2 == 0 ? familyId : "999", base + i, "广场" + i, 1);
		}
		seedPost(familyId, base + 13, "家里的", 0);

		click(main, R.id.home_titlebar_menu);
		click(main, R.id.ms_menu_guangchang);
		DynamicListView list = main.findViewById(R.id.guangchang_dongtai_lv);
		waitFor(() -> shown(list).size() == 10);
		assertEquals("广场12", shown(list).get(0));
		assertEquals("广场3", shown(list).get(9));
		list.getFootView().performClick();
		waitFor(() -> shown(list).size() > 10);
		assertEquals(Arrays.asList("广场2", "广场1"), shown(list).subList(10, 12));
	}
}
