/*
 * Walks the settings menu of MainScreen entry by entry and checks where each one leads. The
 * entries open SettingSettingPersonal, and Invite, whose family list shows this account's family
 * id. Feedback opens the feedback service once more, and the update check toasts that there is no
 * update. Changing the account, once confirmed, opens Login, finishes MainScreen and empties the
 * stored family id and user name.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovan.config.AppKeys;
import com.belnovan.host.Host;
import com.belnovan.ui.activity.Login.Invite;
import com.belnovan.ui.activity.Login.Login;
import com.belnovan.ui.activity.Login.SettingPersonal;
import com.belnovan.ui.activity.MainScreen;
import com.umeng.fb.UMFeedbackService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppCase {

	@Test
	public void eachEntryReachesItsScreenOrResult() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "周家");
		// Read before the account change so that the last checks can prove this same key was
		// emptied.
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		click(main, R.id.home_titlebar_menu);
		click(main, R.id.ms_menu_setting);

		click(main, R.id.setting_change_personal);
		assertEquals(SettingPersonal.class, next().getClass());
		click(main, R.id.setting_view_familyinfo);
		Invite invite = (Invite) next();
		ListView families = invite.findViewById(R.id.invite_family_id_lv);
		assertEquals(familyId, ((TextView) families.getChildAt(0)
				.findViewById(R.id.invite_listview_item_family_id)).getText().toString());
		// The open count is static and not reset, so the check compares with the count before the
		// click rather than with a fixed number.
		int opened = UMFeedbackService.sOpenCount;
		click(main, R.id.setting_feedback);
		assertEquals(opened + 1, UMFeedbackService.sOpenCount);
		click(main, R.id.setting_check_update);
		waitForToast(R.string.setting_no_update);

		click(main, R.id.setting_change_account);
		// The account change waits for the newest dialog's positive button, so nothing is cleared
		// until it is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Login.class, next().getClass());
		assertTrue(main.isFinishing());
		// The default "" lets a removed key and an emptied value both pass.
		assertEquals("", local().getString(AppKeys.genFamilyIdKey(name), ""));
		assertEquals("", local().getString("userName", ""));
	}
}
