/*
 * Opens the share screen from MainScreen and checks what a post leaves on the server. A text post
 * lands in dynamicDb under the family id and puts a new-dynamic notice on the account's queue. A
 * public photo is also written to guangChangDb under hash 1, its image is stored in the belnovan
 * bucket, and the upload progress toasts go past 90%. The last test checks that a picked content
 * stream is closed after reading and that an unopenable file shows a failure toast. openShare and
 * pick are the steps the tests share, and posts reads a table by its numeric hash key.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.belnovan.config.AppKeys;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.HomeAddShareActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make Bitmap really compress and decode pixels, which the photo and thumbnail
 * checks need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppCase {

	private static Activity openShare(MainScreen main) throws Exception {
		click(main, R.id.home_titlebar_add_share);
		Activity share = next();
		assertEquals(HomeAddShareActivity.class, share.getClass());
		return share;
	}

	/** Picks a picture in the album, which answers with its address. */
	private static void pick(Activity share, Uri picture) {
		click(share, R.id.home_new_share_picture_tv);
		// The album is started for a result, so the test answers that same intent with RESULT_OK
		// and the picture's Uri as its data.
		shadowOf(share).receiveResult(shadowOf(share).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(picture));
		// Pops the start that the click also recorded on the application, so a later lookup of
		// started activities does not find it.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static List<Map<String, AttributeValue>> posts(String table, String hash) {
		// The hash goes out as an N value, so it must be a number string such as a family id or
		// "1"; with no range condition every item under that hash comes back.
		return dynamo().query(new QueryRequest(table, new AttributeValue().withN(hash))).getItems();
	}

	@Test
	public void sharesTextToTheFamilyTopic() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "吴家");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		Activity share = openShare(main);
		click(share, R.id.home_new_share_commit);
		// An empty text is refused with a toast and the screen stays open, which the next commit
		// relies on.
		waitForToast(R.string.home_add_share_empy);

		// a second try on the same screen sends, and the screen closes
		type(share, R.id.home_new_share_et, "今天天气好");
		click(share, R.id.home_new_share_commit);
		// Waits for both, since the post can reach the table before the screen finishes.
		waitFor(() -> posts("dynamicDb", familyId).size() == 1 && share.isFinishing());
		assertEquals("今天天气好", posts("dynamicDb", familyId).get(0).get("content").getS());
		String queueUrl = local().getString(AppKeys.genQueueUrlKey(name), "");
		// Reads only the first message of the account's queue, which must carry the new-dynamic
		// notice.
		String message = sqs().receiveMessage(new ReceiveMessageRequest(queueUrl)).getMessages().get(0).getBody();
		assertTrue(message, message.contains("system_new_dynamic"));
	}

	@Test
	public void sharesAPublicPhoto() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "郑家");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		Activity share = openShare(main);
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(picture);
		// a noisy picture, so that its upload reports its progress several times
		int[] noise = new Random(1).ints(256 * 256).map(pixel -> pixel | 0xff000000).toArray();
		Bitmap.createBitmap(noise, 256, 256, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		pick(share, Uri.fromFile(picture));
		ImageView thumb = share.findViewById(R.id.new_share_thumb_pic_iv);
		// Waits until the picked file has been decoded into the thumbnail before posting.
		waitFor(() -> thumb.getDrawable() != null);
		((CheckBox) share.findViewById(R.id.new_share_ispublic)).setChecked(true);
		type(share, R.id.home_new_share_et, "看照片");
		click(share, R.id.home_new_share_commit);

		// The square table is shared by every family, so the post is recognised by its familyId
		// attribute, not by position.
		waitFor(() -> posts("guangChangDb", "1").stream()
				.anyMatch(post -> familyId.equals(post.get("familyId").getN())));
		Map<String, AttributeValue> post = posts("dynamicDb", familyId).get(0);
		assertEquals("type_photo", post.get("dynamicType").getS());
		String key = post.get("imgUrl").getS();
		// More than 100 bytes shows that real image data was uploaded under the key the post
		// names.
		assertTrue(s3().getObjectMetadata("belnovan", key).getContentLength() > 100);
		// the progress adds up: the last milestone shows past 90%
		String upload = share.getString(R.string.home_add_share_upload);
		// Milestone percentages are not exact, so any toast from 91% to 100% is accepted.
		waitFor(() -> IntStream.rangeClosed(91, 100).anyMatch(p -> ShadowToast.showedToast(upload + p + "%")));
	}

	@Test
	public void aPickedPictureIsClosedAfterReadingAndOneThatCannotBeOpenedIsTold() throws Exception {
		Activity share = openShare(toMainScreen(newName(), "褚家"));
		AtomicBoolean closed = new AtomicBoolean();
		// A content Uri that the shadowed resolver serves from an in-memory PNG of 64 by 64.
		Uri album = Uri.parse("content://media/external/images/media/7");
		shadowOf(share.getContentResolver()).registerInputStream(album,
				new ByteArrayInputStream(png(64, 64)) {
					// Records the close, so the test can see the app closes the stream after
					// reading it.
					@Override
					public void close() {
						closed.set(true);
					}
				});
		pick(share, album);
		ImageView thumb = share.findViewById(R.id.new_share_thumb_pic_iv);
		waitFor(() -> thumb.getDrawable() != null && closed.get());

		// gone.png is never written, so opening it fails and the failure toast must show.
		pick(share, Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png")));
		waitForToast(R.string.home_add_share_failed);
	}
}
