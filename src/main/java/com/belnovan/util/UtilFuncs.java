/*
 * Android helpers with no shared state apart from one compiled pattern: resource strings, a
 * relative-time label from a second count, conversion of message text with bracketed expression
 * codes into HTML for Html.fromHtml, saving a bitmap as a JPEG file, and two dialog builders. Each
 * method stands alone. The loading dialog is returned unshown, so its caller must show and dismiss
 * it, while the confirmation dialog is shown on the spot.
 */
package com.belnovan.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.belnovan.R;
import com.belnovan.event.IEvent;
import com.belnovan.ui.expression.Expression;

import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the app (UtilFunc is the instance-based one).
 */
public class UtilFuncs {
	/**
	 * Matches one bracketed run with no bracket inside, so in "x[ab]y" it finds "[ab]", and in
	 * "[[ab]]" it finds only the inner "[ab]".
	 */
	private static final Pattern EXPRESSION_CODE = Pattern.compile("\\[[^\\[\\]]+\\]");

	public static boolean isStrNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static String getStrFromRes(int resId, Context context) {
		return context.getResources().getString(resId);
	}

	/**
	 * Same lookup as getStrFromRes with the arguments swapped.
	 */
	public static String getStrFromResource(Context context, int resId) {
		return getStrFromRes(resId, context);
	}

	/**
	 * How long ago, from a gap in seconds: "5秒前", "3分钟前" ... "2年前".
	 */
	public static String computeFromNowStr(Context context, long seconds) {
		// A negative gap, as from a time stamp later than now, is clamped to 0 and reads as zero
		// seconds ago.
		long gap = Math.max(seconds, 0);
		// Integer division floors each unit. For example, 119 s gives 1 minute, and 7200 s fails
		// the minute test, passes the hour test and gives 7200 / 3600 = 2 hours.
		if (gap < 60) {
			return context.getString(R.string.home_time_second_ago, gap);
		} else if (gap < 60 * 60) {
			return context.getString(R.string.home_time_minute_ago, gap / 60);
		} else if (gap < 24 * 60 * 60) {
			return context.getString(R.string.home_time_hour_ago, gap / (60 * 60));
		} else if (gap < 30L * 24 * 60 * 60) {
			return context.getString(R.string.home_time_day_ago, gap / (24 * 60 * 60));
		} else if (gap < 365L * 24 * 60 * 60) {
			// 90 days (7,776,000 s) gives 3 months, and 360 days, still under 365, gives 12
			// months.
			return context.getString(R.string.home_time_month_ago, gap / (30L * 24 * 60 * 60));
		}
		// 400 days gives 400 / 365 = 1 year.
		return context.getString(R.string.home_time_year_ago, gap / (365L * 24 * 60 * 60));
	}

	/**
	 * Escapes the text for Html.fromHtml and turns each known expression code into an img tag
	 * whose source is the expression's asset path.
	 */
	public static String convertToHtml(String text) {
		// Null gives an empty string, never null.
		if (text == null) {
			return "";
		}
		Expression.ExpressionRes res = Expression.ExpressionRes.getInstance();
		StringBuilder sb = new StringBuilder();
		Matcher m = EXPRESSION_CODE.matcher(text);
		int last = 0;
		// A bracketed run that is not a known code leaves last unchanged, so it stays in the text
		// and is escaped together with the next plain segment.
		while (m.find()) {
			if (res.containsExpCode(m.group())) {
				// User text between codes is escaped with htmlEncode, while the image path goes
				// into the tag as it is.
				sb.append(TextUtils.htmlEncode(text.substring(last, m.start())));
				sb.append("<img src=\"").append(res.getExpressionImg(m.group())).append("\"/>");
				last = m.end();
			}
		}
		// Escapes whatever follows the last replaced code, or the whole text when none matched.
		sb.append(TextUtils.htmlEncode(text.substring(last)));
		// Newlines are turned into line breaks last, because Html.fromHtml treats a raw newline as
		// plain whitespace. For example, "hi [c]\nok" with a known [c] becomes "hi <img
		// src=\"path\"/><br/>ok".
		return sb.toString().replace("\n", "<br/>");
	}

	public static boolean saveBitmapToFile(Bitmap bitmap, String path, int quality) {
		// Returns false without touching the file system.
		if (bitmap == null || isStrNullOrEmpty(path)) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Always JPEG, whatever the path's extension. The quality is the 0–100 value that
			// Bitmap.compress takes.
			boolean bret = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return bret;
		} catch (Exception e) {
			// Any failure, such as a path that cannot be opened, is logged and reported as false.
			FBLog.e(e);
			return false;
		}
	}

	public static AlertDialog createLoadingDialog(Context context) {
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setView(LayoutInflater.from(context).inflate(R.layout.loading_dialog, null))
				.create();
		// The back key cannot dismiss it, so whoever shows it must dismiss it.
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Shows a dialog with OK and cancel; each runs its event, when there is one.
	 */
	public static void createConfireAlertDialog(String title, String msg, Context context,
			final IEvent confirmEvent, final IEvent cancelEvent) {
		// Either button closes the dialog and then runs its event. A null event only closes it.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (confirmEvent != null) {
							confirmEvent.process();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (cancelEvent != null) {
							cancelEvent.process();
						}
					}
				}).show();
	}
}
