/*
 * Publishes family messages to the family's SNS topic and checks that FBService reads them from
 * the user's SQS queue. It is woken by its broadcast or by its 60 s timer. It notifies only posts
 * newer than the stored largest dynamic id, and it deletes every message it has read. The topic
 * and the queue come from keys stored when the family was created. The last part uses reflection
 * to check that a second service instance, once destroyed, has no poll task pending, while the
 * first one still answers broadcasts.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.belnovan.config.AppKeys;
import com.belnovan.model.message.FBMessage;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends AppCase {

	/**
	 * Builds a new-post message, publishes its string form, and returns it so the caller can work
	 * out the expected notification text with genTips.
	 */
	private static FBMessage post(String topic, String familyId, String dynamicId, String from) {
		FBMessage msg = new FBMessage();
		msg.setType("system_new_dynamic");
		msg.setFamilyId(familyId);
		msg.setFamilyName("周家");
		msg.setDynamicId(dynamicId);
		msg.setFromId(from);
		msg.setFromNickName(from);
		sns().publish(new PublishRequest(topic, msg.toString()));
		return msg;
	}

	/**
	 * getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void newPostsOfTheFamilyAreNotifiedAndEveryMessageIsDeleted() throws Exception {
		String name = newName();
		createFamily(toCreateFamily(name), "周家", "135790");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		String topic = local().getString(AppKeys.genSnsArnKey(familyId), "");
		String queue = local().getString(AppKeys.genQueueUrlKey(name), "");
		// With the mark at 100, ids 101 and 102 count as new and 100 as already seen.
		local().putLong(AppKeys.genFamilyMaxDynamicIdKey(familyId), 100);
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		ShadowNotificationManager notifications = shadowOf(manager);

		// two new posts of a member (a quote in the name), then one already seen and a comment
		String tips = post(topic, familyId, "101", "阿\"强").genTips(app);
		post(topic, familyId, "102", "阿\"强");
		post(topic, familyId, "100", "阿丽");
		sns().publish(new PublishRequest(topic, "{\"type\":\"system_new_comment\",\"fromId\":\"阿丽\"}"));
		app.sendBroadcast(new Intent(FBService.GET_MESSAGE_BROADCAST));
		waitFor(() -> notifications.size() > 0);
		// The queue must be empty afterwards: the seen post and the comment are deleted as well,
		// not only the notified posts.
		assertTrue(sqs().receiveMessage(new ReceiveMessageRequest(queue)
				.withMaxNumberOfMessages(10)).getMessages().isEmpty());
		// The four messages give exactly one notification, carrying the text of post 101 even
		// though 102 is new too.
		assertEquals(1, notifications.size());
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals(tips, shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// and every 60 s
		manager.cancelAll();
		post(topic, familyId, "103", "阿丽");
		// Advances the main looper by 60 s with no broadcast, so only the service's timed poll can
		// pick up post 103.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> notifications.size() > 0);

		// another instance of the service comes and goes: it polls no more, and this one goes on
		manager.cancelAll();
		// Create followed by destroy, so the check below shows that destroy took the poll task off
		// its handler.
		FBService other = Robolectric.buildService(FBService.class).create().destroy().get();
		assertFalse(((Handler) field(other, "mHandler")).hasCallbacks((Runnable) field(other, "mGetMsgTask")));
		post(topic, familyId, "104", "阿丽");
		app.sendBroadcast(new Intent(FBService.GET_MESSAGE_BROADCAST));
		waitFor(() -> notifications.size() > 0);
	}
}
