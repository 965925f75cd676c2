/*
 * Tests of the post detail screen. A post opened from the feed shows its text and its comments,
 * ten at first and more through the list's foot. An empty comment is refused with a toast, and a
 * real one is stored and raises the post's comment count. A photo comes from its own file or from
 * S3, and a recycled comment row must not take another comment's avatar.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.data.FBDataBase;
import com.belnovan.host.Host;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.Comment;
import com.belnovan.ui.activity.home.DynamicDetailActivity;
import com.belnovan.ui.activity.home.DynamicItem;
import com.belnovan.ui.activity.home.DynamicListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class DetailTest extends AppCase {

	/**
	 * Counts only Comment rows, so headers and the foot are left out.
	 */
	private static List<String> comments(ListView list) {
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Comment) {
				contents.add(((Comment) list.getAdapter().getItem(i)).getContent());
			}
		}
		return contents;
	}

	/** Opens a post as the feed does. */
	private static Activity openDetail(DynamicItem post) {
		// The post travels as an extra under DYNAMIC_ITEM_KEY, the way the feed passes it.
		return Host.launch(DynamicDetailActivity.class,
				new Intent().putExtra(DynamicDetailActivity.DYNAMIC_ITEM_KEY, post));
	}

	/**
	 * Only a bitmap of exactly this size counts, so a placeholder or a bitmap of another size
	 * gives false.
	 */
	private static boolean shows(ImageView view, int width, int height) {
		Drawable shown = view.getDrawable();
		return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == width
				&& ((BitmapDrawable) shown).getBitmap().getHeight() == height;
	}

	@Test
	public void showsThePostWithItsCommentsPagedAndSendsOne() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "冯家");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		// Post 7 is private (0), so it goes into dynamicDb only.
		seedPost(familyId, 7, "一起吃饭", 0);
		// Twelve comments on post 7, with update times rising with gid, so "评12" is the newest.
		for (int gid = 1; gid <= 12; gid++) {
			Comment comment = new Comment();
			comment.setCommentId(String.valueOf(gid));
			comment.setDynamicId("7");
			comment.setContent("评" + gid);
			comment.setPostId("someone");
			comment.setPublicNickName("某人");
			comment.setUpdateTime(System.currentTimeMillis() - 100000 + gid);
			dynamo().putItem(new PutItemRequest("commentDb", comment.toAttributeMap()));
		}
		DynamicListView feed = main.findViewById(R.id.home_dongtai_lv);
		// Down at 0, moving to 450 and lifting there is the pull that refreshes the feed.
		pull(feed, 0, 100, 450, 450);
		waitFor(() -> shown(feed).size() == 1);
		// The first row after the headers is the only post, and tapping it opens the detail
		// screen.
		feed.getChildAt(feed.getHeaderViewsCount()).performClick();
		Activity detail = next();
		assertEquals(DynamicDetailActivity.class, detail.getClass());
		assertEquals("一起吃饭", ((TextView) detail.findViewById(R.id.comment_list_head_desc_tv)).getText().toString());

		// the first page, then two more through the foot
		ListView list = detail.findViewById(R.id.comment_list_content_lv);
		waitFor(() -> comments(list).size() == 10);
		// The first foot tap must leave 10 comments that include "评12", and the second must bring
		// all 12.
		for (int shown : new int[] { 10, 12 }) {
			// Scrolls to the end so the foot gets laid out. The foot is found as the parent of its
			// progress bar.
			list.setSelection(list.getCount() - 1);
			waitFor(() -> list.findViewById(R.id.comment_list_foot_pb) != null);
			View foot = (View) list.findViewById(R.id.comment_list_foot_pb).getParent();
			waitFor(() -> foot.getVisibility() == View.VISIBLE);
			foot.performClick();
			waitFor(() -> comments(list).size() == shown && comments(list).contains("评12"));
		}
		// Twelve distinct texts: paging showed no comment twice.
		assertEquals(12, new HashSet<String>(comments(list)).size());

		// With an empty input the send is refused with a toast.
		click(detail, R.id.comment_list_SendBtn);
		waitForToast(R.string.dynamic_detail_comment_is_empty);
		type(detail, R.id.comment_list_input_et, "好香");
		click(detail, R.id.comment_list_SendBtn);
		// A sent comment closes the screen.
		waitFor(detail::isFinishing);
		// Comments are queried by the post id 7 as their hash key.
		assertTrue(dynamo().query(new QueryRequest("commentDb", new AttributeValue().withN("7")))
				.getItems().stream().anyMatch(c -> "好香".equals(c.get("commentContent").getS())));
		// The count is 1 because the twelve seeded comments were put straight into the table and
		// only the sent one raised it.
		assertEquals("1", item("dynamicDb", new AttributeValue().withN(familyId),
				new AttributeValue().withN("7")).get("commentNum").getN());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsThePostPhotoFromItsOwnFileOrDownloadedWithTheAvatar() throws Exception {
		String name = newName();
		toMainScreen(name, "蒋家");
		// a photo shared from this device keeps its file
		File own = new File(RuntimeEnvironment.getApplication().getCacheDir(), "own.png");
		FileOutputStream out = new FileOutputStream(own);
		out.write(png(64, 48));
		out.close();
		DynamicItem post = new DynamicItem();
		post.setDynamicId(String.valueOf(System.nanoTime()));
		post.setDynamicType("type_photo");
		post.setLargePicFilePath(own.getPath());
		Activity detail = openDetail(post);
		// The 64×48 file is shown at half size, 32×24.
		waitFor(() -> shows(detail.findViewById(R.id.comment_list_head_photo_iv), 32, 24));

		// a photo and an avatar that are only on the server
		String key = name + "_1.jpg";
		// Keys of the photo and avatar in the "belnovan" bucket.
		String avatarKey = name + "_avatar_1.jpg";
		s3().putObject("belnovan", key, new ByteArrayInputStream(png(64, 48)), null);
		s3().putObject("belnovan", avatarKey, new ByteArrayInputStream(png(40, 40)), null);
		// A new id and an emptied file path leave only the server key to load the photo from.
		post.setDynamicId(String.valueOf(System.nanoTime()));
		post.setLargePicFilePath("");
		post.setLargePicUrl(key);
		post.setmAvatarUrl(avatarKey);
		Activity other = openDetail(post);
		// Photo 64×48 shown as 32×24, avatar 40×40 shown as 20×20.
		waitFor(() -> shows(other.findViewById(R.id.comment_list_head_photo_iv), 32, 24)
				&& shows(other.findViewById(R.id.comment_list_head_iv), 20, 20));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRecycledCommentRowKeepsItsOwnAvatar() throws Exception {
		// Only brings the app up to the login screen. No user is made.
		openLogin();
		String post = String.valueOf(System.nanoTime());
		String avatarKey = newName() + "_avatar.jpg";
		// Writes the avatar where the settings map its key, so it can be found on the device.
		FileOutputStream out = new FileOutputStream(AppSettings.getInstance().getPicFilePathByUrlKey(avatarKey));
		out.write(png(40, 40));
		out.close();
		// The comments go into the local database, not to the server.
		FBDataBase db = new FBDataBase(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 2; i++) {
			Comment comment = new Comment();
			comment.setCommentId(post + i);
			comment.setDynamicId(post);
			comment.setContent("评" + i);
			comment.setPostId("someone");
			comment.setPublicNickName("某人");
			comment.setUpdateTime(System.currentTimeMillis() - 10 + i);
			// the newer comment has an avatar, the older none
			comment.setmAvatarFileKey(i == 2 ? avatarKey : "");
			db.insertComment(comment);
		}
		DynamicItem item = new DynamicItem();
		item.setDynamicId(post);
		item.setDynamicType("type_text");
		ListView list = openDetail(item).findViewById(R.id.comment_list_content_lv);
		waitFor(() -> comments(list).size() == 2);
		// Unwraps the header adapter, so positions 0 and 1 are the two comments.
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();

		// a row shows the comment with the avatar and is at once recycled for the one without
		View row = rows.getView(1, null, list);
		ImageView avatar = row.findViewById(R.id.comment_list_item_head_iv);
		rows.getView(0, row, list);
		rows.getView(1, row, list);
		Drawable own = avatar.getDrawable();
		// About one second of idling lets any pending avatar load finish.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(20);
			Host.idle();
		}
		// The late load for position 0 must not change the row now bound to position 1.
		assertSame(own, avatar.getDrawable());
		// bound again to the comment with the avatar, it shows it
		rows.getView(0, row, list);
		// A 40×40 avatar is shown at 20×20.
		waitFor(() -> shows(avatar, 20, 20));
	}
}
