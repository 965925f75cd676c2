/*
 * Base class of the app tests, run by AppRunner. Before each test it starts the server and the
 * service, with the settings cleared in between. Helpers drive screens by setting text and
 * clicking, with the main looper idled after each click. They chain the app's flows: register,
 * skip personal info, create a family, skip the invite, main screen. They put and read server data
 * through AWS SDK clients aimed at PropertyLoader's endpoint, and poll with waitFor under a
 * 20-second limit.
 */
package com.belnovan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.host.AppRunner;
import com.belnovan.host.Host;
import com.belnovan.service.aws.PropertyLoader;
import com.belnovan.ui.activity.Login.Login;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.Welcome;
import com.belnovan.ui.activity.home.DynamicItem;
import com.belnovan.ui.activity.home.DynamicListView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as the host does, against the stand-in server, and looks at what reached it.
 */
@RunWith(AppRunner.class)
public abstract class AppCase {
	/**
	 * One fixed key pair, shared by every client below.
	 */
	private static final BasicAWSCredentials CREDENTIALS = new BasicAWSCredentials("test", "test");

	@Before
	public void startApp() throws Exception {
		// Runs before each test in this order: server, settings cleared, then service.
		Host.startServer();
		AppSettings.getInstance().clear();
		Host.startService();
	}

	/** A blank picture of the given size, as PNG bytes. */
	protected static byte[] png(int width, int height) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	protected static String newName() {
		// nanoTime differs on each call, which gives names such as "u123456789" that no earlier
		// call has used.
		return "u" + System.nanoTime();
	}

	protected static Activity next() throws Exception {
		// Waits up to 20 s for the next started intent, fails with a message if none comes, and
		// gives the activity Host.follow makes from it.
		Intent intent = Host.waitForStarted(20000);
		assertNotNull("no screen was started", intent);
		return Host.follow(intent);
	}

	protected static Login openLogin() throws Exception {
		// Welcome is started the way a launcher starts it. The cast fails unless Welcome leads to
		// Login.
		Host.launch(Welcome.class, new Intent(Intent.ACTION_MAIN));
		return (Login) next();
	}

	/**
	 * Sets the text directly, with no key events, so it replaces any text already there.
	 */
	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		// Looks the id up from the window's decor view, so a view anywhere in the window can be
		// found.
		click(activity.getWindow().getDecorView(), id);
	}

	protected static void click(View root, int id) {
		root.findViewById(id).performClick();
		// Idling after the tap runs the main-thread work the click posted before the caller checks
		// the screen.
		Host.idle();
	}

	/** Registers a new user on the login screen; gives the screen it leads to. */
	protected static Activity register(String name, String password) throws Exception {
		Login login = openLogin();
		type(login, R.id.login_username_et, name);
		type(login, R.id.login_password_et, password);
		click(login, R.id.login_register_tv);
		Activity next = next();
		// The screen changes before the queue ARN is stored on the device. Waiting for it keeps
		// later steps that need the queue from racing.
		waitFor(() -> !local().getString("queue_arn_" + name, "").isEmpty());
		return next;
	}

	/** Registers a new user and goes on, past the personal info, to the family screen. */
	protected static Activity toCreateFamily(String name) throws Exception {
		Activity personal = register(name, "pw");
		click(personal, R.id.setting_personalinfo_ignore);
		return next();
	}

	/** Creates a family on the family screen; gives the screen it leads to. */
	protected static Activity createFamily(Activity create, String familyName, String key)
			throws Exception {
		type(create, R.id.create_family_name_et, familyName);
		type(create, R.id.create_family_key_et, key);
		click(create, R.id.create_family_create_tv);
		return next();
	}

	/** Creates a family for a new user and goes on, past the invite, to the main screen. */
	protected static MainScreen toMainScreen(String name, String familyName) throws Exception {
		// "123456" has six digits, and FamilyTest shows that a five-digit key is refused.
		Activity invite = createFamily(toCreateFamily(name), familyName, "123456");
		click(invite, R.id.invite_ignore);
		return (MainScreen) next();
	}

	/** Puts a post of the family on the server. */
	protected static void seedPost(String familyId, long gid, String content, int isPublic) {
		DynamicItem item = new DynamicItem();
		item.setmFamilyId(familyId);
		item.setDynamicId(String.valueOf(gid));
		item.setContent(content);
		item.setDynamicType("type_text");
		// A larger gid gives a newer time. For example, gid 7 is stored as now − 999,993 ms.
		item.setUpdateTime(System.currentTimeMillis() - 1000000 + gid);
		item.setIsPublic(isPublic);
		item.setPublishId("someone");
		dynamo().putItem(new PutItemRequest("dynamicDb", item.toAttributeMap()));
		// A public post is also written to the second table.
		if (isPublic == DynamicItem.PUBLIC) {
			dynamo().putItem(new PutItemRequest("guangChangDb", item.toAttributeMap()));
		}
	}

	/** The posts that a feed list shows, top first. */
	protected static List<String> shown(ListView list) {
		// Header and footer rows are not DynamicItems and are skipped.
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof DynamicItem) {
				contents.add(((DynamicItem) item).getContent());
			}
		}
		return contents;
	}

	/** Pulls the list down, as a finger does to refresh it. */
	protected static void pull(DynamicListView list, int... ys) {
		touch(list, ys);
		Host.idle();
	}

	/** Touches the list: down at the first y, moves through the others, up at the last. */
	protected static void touch(DynamicListView list, int... ys) {
		// Each event shares one time as both its down time and event time.
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < ys.length; i++) {
			// For example, ys {0, 100, 450, 450} gives DOWN at 0, MOVE at 100, MOVE at 450 and UP
			// at 450. One y gives only DOWN, and two give DOWN then UP. x stays at 10.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			list.onTouchEvent(MotionEvent.obtain(now, now, action, 10, ys[i], 0));
		}
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after the condition fails. Each turn idles the main looper
		// and then sleeps 20 ms so background threads can move on.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Host.idle();
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(int resId) throws Exception {
		String text = RuntimeEnvironment.getApplication().getString(resId);
		// Only the latest toast is compared, so a toast followed by another one is missed.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static LocalData local() {
		// A new LocalData over the application context on each call.
		return new LocalData(RuntimeEnvironment.getApplication());
	}

	private static String endpoint() {
		return PropertyLoader.getInstance().getAwsEndpoint();
	}

	protected static AmazonDynamoDBClient dynamo() {
		AmazonDynamoDBClient client = new AmazonDynamoDBClient(CREDENTIALS);
		client.setEndpoint(endpoint());
		return client;
	}

	protected static Map<String, AttributeValue> item(String table, AttributeValue hash,
			AttributeValue range) {
		// Hash-only tables pass a null range.
		Key key = range == null ? new Key(hash) : new Key(hash, range);
		// AccountTest polls for a non-null result, so an item that is not there comes back as
		// null.
		return dynamo().getItem(new GetItemRequest(table, key)).getItem();
	}

	protected static AmazonSQSClient sqs() {
		AmazonSQSClient client = new AmazonSQSClient(CREDENTIALS);
		client.setEndpoint(endpoint());
		return client;
	}

	protected static AmazonSNSClient sns() {
		AmazonSNSClient client = new AmazonSNSClient(CREDENTIALS);
		client.setEndpoint(endpoint());
		return client;
	}

	protected static AmazonS3Client s3() {
		AmazonS3Client client = new AmazonS3Client(CREDENTIALS);
		client.setEndpoint(endpoint());
		return client;
	}
}
