/*
 * Checks that skipping login keeps the app on its local database: posts made through the share
 * screen become rows in the app's SQLite file, and the first post's text is never found in the
 * square table on the server. The rows helper opens that file directly and counts rows by content.
 * The test shares two posts in turn, and after each one waits until its row exists and the share
 * screen has finished.
 */
package com.belnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.CheckBox;

import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.QueryRequest;
import com.amazonaws.services.dynamodb.model.ResourceNotFoundException;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.HomeAddShareActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LocalModeTest extends AppCase {

	/** Rows of the app's local database with this content; 0 before the app made its tables. */
	private static long rows(String content) {
		// openOrCreateDatabase makes an empty file if the app has not yet made one, so a missing
		// table shows up as an SQLiteException from the query, which counts as 0.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("BelnoVan.db"), null);
		try {
			return DatabaseUtils.queryNumEntries(db, "family_dynamic_db", "content=?",
					new String[] { content });
		} catch (SQLiteException e) {
			return 0;
		} finally {
			// The handle is closed on every path, including the missing-table one, because waitFor
			// calls this again and again.
			db.close();
		}
	}

	@Test
	public void skipLoginWorksOnTheLocalDatabaseOnly() throws Exception {
		click(openLogin(), R.id.login_register_ignore);
		// The skip button first shows a dialog with the local-mode tip, and only its positive
		// button leads on to the main screen.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(
				R.string.login_register_localModeTipsTitle), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		MainScreen main = (MainScreen) next();

		String text = "local " + newName();
		// The two texts differ, so a count of exactly 1 for each shows that each post was stored
		// once.
		for (String post : new String[] { text, text + "2" }) {
			click(main, R.id.home_titlebar_add_share);
			Activity share = next();
			assertEquals(HomeAddShareActivity.class, share.getClass());
			type(share, R.id.home_new_share_et, post);
			((CheckBox) share.findViewById(R.id.new_share_ispublic)).setChecked(true);
			click(share, R.id.home_new_share_commit);
			// This waits for both the row and the end of the share screen, so the next round
			// clicks on the main screen again.
			waitFor(() -> rows(post) == 1 && share.isFinishing());
		}
		try {
			// Every item under hash key 1 of the square table is checked against the first post's
			// text.
			for (Map<String, AttributeValue> item : dynamo().query(new QueryRequest("guangChangDb",
					new AttributeValue().withN("1"))).getItems()) {
				assertNotEquals(new AttributeValue().withS(text), item.get("content"));
			}
		} catch (ResourceNotFoundException e) {
			// no table: nothing was ever shared in public
		}
	}
}
