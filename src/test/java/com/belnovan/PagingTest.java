/*
 * Checks the page bounds of three server reads through DynamoDbAdapter and one local read through
 * FBDataBase. Family posts newer than a start id come back newest first, up to the limit. Public
 * posts page on from the last id of the previous page. Over comments timed 1 to 4, a start of 1
 * with a limit of 2 gives c3 and then c2. Local comment pages hold 10, newest first, and end at
 * their start time inclusive.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.belnovan.data.FBDataBase;
import com.belnovan.event.ICommentListCallBack;
import com.belnovan.service.aws.DynamoDbAdapter;
import com.belnovan.ui.activity.home.Comment;
import com.belnovan.ui.activity.home.DynamicItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start keys and limits that the feed, the square and the comments page by.
 */
public class PagingTest extends AppCase {

	/**
	 * Keeps the returned order, so the asserts check the order as well as the ids.
	 */
	private static List<String> ids(List<DynamicItem> items) {
		List<String> ids = new ArrayList<String>();
		for (DynamicItem item : items) {
			ids.add(item.getDynamicId());
		}
		return ids;
	}

	/**
	 * The content is "c" plus the id, so pages can be checked by content; the update time is what
	 * the local page bound is compared with.
	 */
	private static Comment comment(String id, String dynamicId, long time) {
		Comment comment = new Comment();
		comment.setCommentId(id);
		comment.setDynamicId(dynamicId);
		comment.setContent("c" + id);
		comment.setPostId("someone");
		comment.setPublicNickName("某人");
		comment.setUpdateTime(time);
		return comment;
	}

	@Test
	public void serverPagesStartAfterTheirKeyAndKeepTheirLimit() {
		DynamoDbAdapter adapter = new DynamoDbAdapter(dynamo(), local(), null,
				RuntimeEnvironment.getApplication());
		// A fresh family id, so only the five posts seeded here match the family query.
		String family = String.valueOf(System.nanoTime());
		for (int gid = 1; gid <= 5; gid++) {
			seedPost(family, gid, "p" + gid, 0);
		}
		// newer than the start id, at most the limit, newest first
		assertEquals(List.of("4", "3"), ids(adapter.readDynamicItems(family, 2, 2)));

		// Public ids come from the current time in microseconds, which puts them far above the
		// family ids 1 to 5; base + 5 is the newest.
		long base = System.currentTimeMillis() * 1000;
		for (int i = 1; i <= 5; i++) {
			seedPost(family, base + i, "public" + i, 1);
		}
		// An empty start key reads from the newest. The second page starts after base + 4, the
		// last id of the first page, and gives base + 3 and base + 2.
		List<String> first = ids(adapter.readPublicDynamics("", 2));
		assertEquals(List.of(String.valueOf(base + 5), String.valueOf(base + 4)), first);
		assertEquals(List.of(String.valueOf(base + 3), String.valueOf(base + 2)),
				ids(adapter.readPublicDynamics(first.get(1), 2)));

		// The comments hang on a post id that is simply base as text, with update times 1 to 4.
		String post = String.valueOf(base);
		for (int id = 1; id <= 4; id++) {
			dynamo().putItem(new PutItemRequest("commentDb", comment(String.valueOf(id), post, id).toAttributeMap()));
		}
		// Start 1 and limit 2 over the four comments give c3 and c2, and no more.
		List<Comment> comments = adapter.readComments(post, 1, 2);
		assertEquals(List.of("c3", "c2"), List.of(comments.get(0).getContent(), comments.get(1).getContent()));
		assertEquals(2, comments.size());
	}

	@Test
	public void localCommentPagesEndAtTheirStartTime() throws Exception {
		// Twelve comments on post 7, with times 1001 to 1012.
		FBDataBase db = new FBDataBase(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 12; i++) {
			db.insertComment(comment(String.valueOf(i), "7", 1000 + i));
		}
		List<Comment> page = new ArrayList<Comment>();
		// Each call replaces the page; the asserts read it right after readComments returns.
		ICommentListCallBack callBack = new ICommentListCallBack.Stub() {
			@Override
			public void onPostExecute(List<Comment> comments) {
				page.clear();
				page.addAll(comments);
			}
		};
		// A start time above all twelve gives a full page of 10, headed by c12 at time 1012.
		db.readComments(2000, "7", callBack);
		assertEquals(10, page.size());
		assertEquals("c12", page.get(0).getContent());
		// the bound is inclusive
		db.readComments(1003, "7", callBack);
		// With a start of 1003, the comment timed exactly 1003 is included, so the page is c3, c2,
		// c1.
		assertEquals(List.of("c3", "c2", "c1"), List.of(page.get(0).getContent(),
				page.get(1).getContent(), page.get(2).getContent()));
	}
}
