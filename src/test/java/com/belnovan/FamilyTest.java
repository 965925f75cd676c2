/*
 * Tests of family creation, joining, leaving and inviting. The checks look at screens, toasts,
 * local storage, DynamoDB items, and SNS and SQS messages. They cover input checks and the
 * topic-to-queue link, joining with the right key on a cleared second device, removal through the
 * DynamoDB adapter, the invite text, a screen freed when the service cannot be bound, and an
 * invite list whose single checked row survives recycling and a restart.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.host.Host;
import com.belnovan.service.aws.AmazonClientManager;
import com.belnovan.ui.activity.Login.CreateFamily;
import com.belnovan.ui.activity.Login.Invite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class FamilyTest extends AppCase {

	/**
	 * One receive of up to ten messages, with the bodies joined together. Messages not yet
	 * delivered are missed.
	 */
	private static String messagesOf(String queueUrl) {
		StringBuilder sb = new StringBuilder();
		for (Message msg : sqs().receiveMessage(new ReceiveMessageRequest(queueUrl)
				.withMaxNumberOfMessages(10)).getMessages()) {
			sb.append(msg.getBody());
		}
		return sb.toString();
	}

	/** The names of the families whose rows show checked. */
	private static List<String> checked(ListView families) {
		// Idles first so pending row binding is done. Only rows currently laid out are checked.
		Host.idle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < families.getChildCount(); i++) {
			if (((CheckBox) families.getChildAt(i).findViewById(R.id.invite_listview_item_cb)).isChecked()) {
				names.add(((TextView) families.getChildAt(i)
						.findViewById(R.id.invite_listview_item_family_name)).getText().toString());
			}
		}
		return names;
	}

	@Test
	public void createChecksTheInputThenMakesTheFamily() throws Exception {
		String name = newName();
		Activity create = toCreateFamily(name);
		// An empty name is refused first.
		click(create, R.id.create_family_create_tv);
		waitForToast(R.string.create_family_name_cannot_empty);
		type(create, R.id.create_family_name_et, "王家");
		// A five-digit key is refused. Six digits are accepted below.
		type(create, R.id.create_family_key_et, "12345");
		click(create, R.id.create_family_create_tv);
		waitForToast(R.string.create_family_key_ivalid);

		assertEquals(Invite.class, createFamily(create, "王家", "123456").getClass());
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		Map<String, AttributeValue> family = item("familyInfoDb",
				new AttributeValue().withN(familyId), new AttributeValue().withN("123456"));
		assertEquals("王家", family.get("familyName").getS());
		assertEquals(name, family.get("adminUserName").getS());
		// the user's queue hears the family's topic
		String topic = family.get("snsArn").getS();
		assertEquals(topic, local().getString(AppKeys.genSnsArnKey(familyId), ""));
		// A message published to the family's topic must reach the user's queue, which shows the
		// queue is subscribed.
		sns().publish(new PublishRequest(topic, "hello"));
		assertTrue(messagesOf(local().getString(AppKeys.genQueueUrlKey(name), "")).contains("hello"));
	}

	@Test
	public void joinNeedsTheRightKey() throws Exception {
		String owner = newName();
		createFamily(toCreateFamily(owner), "李家", "654321");
		String familyId = local().getString(AppKeys.genFamilyIdKey(owner), "");
		String ownerQueue = local().getString(AppKeys.genQueueUrlKey(owner), "");
		// the member is on another phone
		AppSettings.getInstance().clear();
		local().clearAll();

		String member = newName();
		Activity join = toCreateFamily(member);
		click(join, R.id.create_family_titlebar_join_tab);
		// On the join tab the name field takes the family id.
		type(join, R.id.create_family_name_et, familyId);
		type(join, R.id.create_family_key_et, "111111");
		click(join, R.id.create_family_join_tv);
		waitForToast(R.string.join_family_failed);

		type(join, R.id.create_family_key_et, "654321");
		click(join, R.id.create_family_join_tv);
		waitForToast(R.string.join_family_success);
		assertEquals(Invite.class, next().getClass());
		assertEquals(familyId, local().getString(AppKeys.genFamilyIdKey(member), ""));
		// the join post
		waitFor(() -> dynamo().query(new QueryRequest("dynamicDb",
				new AttributeValue().withN(familyId))).getCount() > 0);
		List<Map<String, AttributeValue>> posts = dynamo().query(
				new QueryRequest("dynamicDb", new AttributeValue().withN(familyId))).getItems();
		// The first post of the family is from the member.
		assertEquals(member, posts.get(0).get("publishId").getS());
		// The owner's queue got a join notice.
		assertTrue(messagesOf(ownerQueue).contains("system_new_join"));
	}

	@Test
	public void leavingTheFamilyDropsItFromTheUser() throws Exception {
		String name = newName();
		createFamily(toCreateFamily(name), "孙家", "135246");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		// Called straight on the adapter with the name, family id and key. Afterwards the user
		// item has no familyId, and the three local keys are empty.
		assertTrue(new AmazonClientManager(RuntimeEnvironment.getApplication()).getDynamoDbAdapter()
				.removeUserFromFamily(name, familyId, "135246"));
		assertNull(item("belnovanUserDb", new AttributeValue().withS(name), null).get("familyId"));
		assertEquals("", local().getString(AppKeys.genFamilyIdKey(name), ""));
		assertEquals("", local().getString(AppKeys.genFamilyNameKey(familyId), ""));
		assertEquals("", local().getString(AppKeys.genFamilyKeyKey(familyId), ""));
	}

	@Test
	public void inviteSharesTheFamilyIdKeyAndName() throws Exception {
		String name = newName();
		Invite invite = (Invite) createFamily(toCreateFamily(name), "张家", "246810");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		ListView families = invite.findViewById(R.id.invite_family_id_lv);
		CheckBox box = families.getChildAt(0).findViewById(R.id.invite_listview_item_cb);
		box.setChecked(true);
		click(invite, R.id.invite_invite_tv);
		Intent chooser = Host.waitForStarted(1000);
		// The chooser wraps the share intent under EXTRA_INTENT. Its text must hold the id, the
		// key and the name.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains(familyId) && text.contains("246810") && text.contains("张家"));
	}

	@Test
	public void aTapBeforeTheServiceConnectsFreesTheScreen() throws Exception {
		String name = newName();
		toCreateFamily(name);
		// Binding FBService now fails, so the tap has to free the screen without the service.
		shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
				new ComponentName("com.belnovan", "com.belnovan.FBService"));
		// Kept so that a newly shown dialog can be told apart from the old one.
		Dialog before = ShadowDialog.getLatestDialog();
		Activity create = Host.launch(CreateFamily.class, new Intent());
		type(create, R.id.create_family_name_et, "赵家");
		type(create, R.id.create_family_key_et, "123456");
		click(create, R.id.create_family_create_tv);
		waitFor(() -> ShadowDialog.getLatestDialog() != before
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void inviteListFollowsTheStoredFamiliesAndTheOneChosen() throws Exception {
		String name = newName();
		// Sets the user name without registering, then stores names "家1" to "家31" and the ids
		// "1,2,…,31".
		AppSettings.getInstance().setUserName(name);
		StringBuilder ids = new StringBuilder();
		for (int i = 1; i <= 31; i++) {
			local().putString(AppKeys.genFamilyNameKey(String.valueOf(i)), "家" + i);
			ids.append(i == 1 ? "" : ",").append(i);
		}
		// Cutting at the last comma drops "31", so the list starts with 30 families.
		local().putString(AppKeys.genFamilyIdKey(name), ids.substring(0, ids.lastIndexOf(",")));
		ActivityController<Invite> controller = Robolectric.buildActivity(Invite.class, new Intent()).setup();
		Invite invite = controller.get();
		ListView families = invite.findViewById(R.id.invite_family_id_lv);
		CheckBox first = families.getChildAt(0).findViewById(R.id.invite_listview_item_cb);
		first.performClick();
		assertEquals(Arrays.asList("家1"), checked(families));

		// rows further down reuse the checked box: none shows checked, and it checks its own family
		for (int i = 0; i < 50; i++) {
			families.scrollListBy(100);
		}
		assertEquals(Arrays.asList(), checked(families));
		// The first box is still in a row of the list, so it was reused, not dropped.
		assertTrue(first.getParent().getParent() == families);
		// Tapping the reused box checks the family that its row now shows.
		first.performClick();
		List<String> chosen = checked(families);
		assertEquals(1, chosen.size());
		assertFalse(chosen.contains("家1"));
		families.setSelection(0);
		// Back at the top, "家1" is no longer checked, so one choice replaced the other.
		assertEquals(Arrays.asList(), checked(families));

		// started again, the list shows the families stored now, the choice still checked
		local().putString(AppKeys.genFamilyIdKey(name), ids.toString());
		// After the restart the list is reloaded from the 31 ids stored now.
		controller.pause().stop().restart().start().resume();
		assertEquals(31, families.getCount());
		// "家N" gives position N − 1. For example, "家27" scrolls to position 26.
		families.setSelection(Integer.parseInt(chosen.get(0).substring(1)) - 1);
		assertEquals(chosen, checked(families));
		click(invite, R.id.invite_invite_tv);
		Intent chooser = Host.waitForStarted(1000);
		assertNotNull(chooser);
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT);
		// The invite text carries the chosen family's name.
		assertTrue(text, text.contains(chosen.get(0)));
	}
}
