/*
 * Tests the expression panel on the share and comment screens. Choosing an item writes its
 * bracketed code into the input, and the panel button toggles the panel. After the post is shared
 * and the feed refreshed, the code is drawn as one image span.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.DynamicListView;

import org.junit.Test;

public class ExpressionTest extends AppCase {

	@Test
	public void aChosenExpressionShowsAsAnImageInThePost() throws Exception {
		MainScreen main = toMainScreen(newName(), "陈家");
		click(main, R.id.home_titlebar_add_share);
		Activity share = next();
		View panel = share.findViewById(R.id.new_share_expression_panel);
		// The button toggles the panel: the first tap shows it.
		click(share, R.id.home_new_share_expression_tv);
		assertEquals(View.VISIBLE, panel.getVisibility());
		GridView grid = panel.findViewById(R.id.Expression_GridView);
		// Grid position 0 puts "[玫瑰]" into the input.
		grid.performItemClick(null, 0, 0);
		// type() replaces the text, so the current text is read back and "好" appended.
		type(share, R.id.home_new_share_et, ((EditText) share.findViewById(R.id.home_new_share_et))
				.getText() + "好");
		assertEquals("[玫瑰]好", ((EditText) share.findViewById(R.id.home_new_share_et)).getText().toString());
		click(share, R.id.home_new_share_expression_tv);
		assertEquals(View.GONE, panel.getVisibility());
		// Sharing closes the share screen.
		click(share, R.id.home_new_share_commit);
		waitFor(share::isFinishing);

		DynamicListView feed = main.findViewById(R.id.home_dongtai_lv);
		pull(feed, 0, 100, 450, 450);
		waitFor(() -> shown(feed).size() == 1);
		TextView text = feed.getChildAt(feed.getHeaderViewsCount()).findViewById(R.id.dynamic_item_text_content);
		Spanned spanned = (Spanned) text.getText();
		// The code is drawn as a single image span, and "好" stays as the last character of the
		// text.
		assertEquals(1, spanned.getSpans(0, spanned.length(), ImageSpan.class).length);
		assertEquals("好", spanned.toString().substring(spanned.length() - 1));

		// the comment screen has the panel too
		feed.getChildAt(feed.getHeaderViewsCount()).performClick();
		Activity detail = next();
		View commentPanel = detail.findViewById(R.id.comment_list_expression_panel);
		click(detail, R.id.comment_list_expression_btn);
		assertEquals(View.VISIBLE, commentPanel.getVisibility());
		((GridView) commentPanel.findViewById(R.id.Expression_GridView)).performItemClick(null, 1, 1);
		assertEquals("[生气]", ((EditText) detail.findViewById(R.id.comment_list_input_et)).getText().toString());
		click(detail, R.id.comment_list_expression_btn);
		assertEquals(View.GONE, commentPanel.getVisibility());
	}
}
