package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.belnovan.config.AppKeys;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.Comment;
import com.belnovan.ui.activity.home.DynamicDetailActivity;
import com.belnovan.ui.activity.home.DynamicListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class DetailTest extends AppCase {

	private static List<String> comments(ListView list) {
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Comment) {
				contents.add(((Comment) list.getAdapter().getItem(i)).getContent());
			}
		}
		return contents;
	}

	@Test
	public void showsThePostWithItsCommentsPagedAndSendsOne() throws Exception {
		String name = newName();
		MainScreen main = toMainScreen(name, "冯家");
		String familyId = local().getString(AppKeys.genFamilyIdKey(name), "");
		seedPost(familyId, 7, "一起吃饭", 0);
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
		pull(feed, 0, 100, 450, 450);
		waitFor(() -> shown(feed).size() == 1);
		feed.getChildAt(feed.getHeaderViewsCount()).performClick();
		Activity detail = next();
		assertEquals(DynamicDetailActivity.class, detail.getClass());
		assertEquals("一起吃饭", ((TextView) detail.findViewById(R.id.comment_list_head_desc_tv)).getText().toString());

		// the first page, then two more through the foot
		ListView list = detail.findViewById(R.id.comment_list_content_lv);
		waitFor(() -> comments(list).size() == 10);
		for (int shown : new int[] { 10, 12 }) {
			list.setSelection(list.getCount() - 1);
			waitFor(() -> list.findViewById(R.id.comment_list_foot_pb) != null);
			View foot = (View) list.findViewById(R.id.comment_list_foot_pb).getParent();
			waitFor(() -> foot.getVisibility() == View.VISIBLE);
			foot.performClick();
			waitFor(() -> comments(list).size() == shown && comments(list).contains("评12"));
		}
		assertEquals(12, new HashSet<String>(comments(list)).size());

		click(detail, R.id.comment_list_SendBtn);
		waitForToast(R.string.dynamic_detail_comment_is_empty);
		type(detail, R.id.comment_list_input_et, "好香");
		click(detail, R.id.comment_list_SendBtn);
		waitFor(detail::isFinishing);
		assertTrue(dynamo().query(new QueryRequest("commentDb", new AttributeValue().withN("7")))
				.getItems().stream().anyMatch(c -> "好香".equals(c.get("commentContent").getS())));
		assertEquals("1", item("dynamicDb", new AttributeValue().withN(familyId),
				new AttributeValue().withN("7")).get("commentNum").getN());
	}
}
