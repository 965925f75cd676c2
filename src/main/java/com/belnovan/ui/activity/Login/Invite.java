/*
 * Shows the families saved on the device for the current user, lets the user tick one, and shares
 * an invite text for it through the system chooser. initData rebuilds mFamilyItems from LocalData
 * on every onStart, and InviteAdapter draws those items. Ticking a box unticks the boxes held in
 * mChosedCheckBox and records the family in mChoseItem. The invite button fills the invite
 * template from mChoseItem and sends it as plain text. The skip button returns to CreateFamily
 * when the screen came from settings, and goes to the main screen otherwise.
 */
package com.belnovan.ui.activity.Login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovan.R;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.ui.activity.IActivity;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.util.FBLog;
import com.belnovan.util.StringUtils;
import com.belnovan.util.UtilFuncs;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class Invite extends IActivity {

	/**
	 * Intent extra; when true, the skip button shows the create-family text and leads back to
	 * CreateFamily.
	 */
	public final static String KEY_FROM_SETTING = "from_setting";

	private TextView mIgnoreBtn;
	private ListView mFamilyLv;
	private View mInviteBtn;

	private boolean mIsFromSetting = false;

	private InviteAdapter mAdapter;
	private List<FamilyItem> mFamilyItems;
	/**
	 * Soft references to the boxes ticked most recently, so that ticking another box can untick
	 * them; the list is cleared after each such pass.
	 */
	private List<SoftReference<CheckBox>> mChosedCheckBox;

	/**
	 * The family whose box is ticked, or null when none is; onClickInvite does nothing while it is
	 * null.
	 */
	private FamilyItem mChoseItem;

	private void initUI() {
		mIgnoreBtn = (TextView) findViewById(R.id.invite_ignore);
		mFamilyLv = (ListView) findViewById(R.id.invite_family_id_lv);
		mInviteBtn = findViewById(R.id.invite_invite_tv);

		// The list exists before the adapter is attached, so getCount can run before initData
		// fills it in onStart.
		mFamilyItems = new ArrayList<FamilyItem>();
		mAdapter = new InviteAdapter();
		mFamilyLv.setAdapter(mAdapter);

		mInviteBtn.setOnClickListener(mClickListener);
		mIgnoreBtn.setOnClickListener(mClickListener);

		mChosedCheckBox = new ArrayList<SoftReference<CheckBox>>();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(KEY_FROM_SETTING)) {
			mIsFromSetting = bundle.getBoolean(KEY_FROM_SETTING);
		}

		if (mIsFromSetting) {
			mIgnoreBtn.setText(UtilFuncs
					.getStrFromRes(R.string.create_family, this));
		}
	}

	/**
	 * Fills the invite_content template: String.replace swaps every literal [familyId],
	 * [familyKey], [familyName] and [url] for its value. A null family returns the raw template.
	 */
	private String genInviteContent(FamilyItem family) {
		String inviteStr = UtilFuncs.getStrFromRes(R.string.invite_content,
				this);
		if (family != null) {
			inviteStr = inviteStr.replace("[familyId]", family.getFamilyId())
					.replace("[familyKey]", family.getFamilyKey())
					.replace("[familyName]", family.getFamilyName())
					.replace("[url]", "http://downloads.example/app.apk");
		}

		return inviteStr;
	}

	private void onClickIgnore() {
		if (mIsFromSetting) {
			gotoCreateFamily();
		} else {
			gotoMain();
		}
	}

	/**
	 * This screen is not finished, so it stays below CreateFamily. KEY_FROM_INVITE makes
	 * CreateFamily hide its own skip button.
	 */
	private void gotoCreateFamily() {
		Intent intent = new Intent();
		intent.setClass(this, CreateFamily.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(CreateFamily.KEY_FROM_INVITE, true);
		startActivity(intent);
	}

	private void gotoMain() {
		Intent intent = new Intent();
		intent.setClass(this, MainScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
	}

	/**
	 * With nothing ticked, the click has no effect. The text goes out as text/plain through a
	 * chooser, so any app that accepts ACTION_SEND can take it; a failure to start is logged, not
	 * shown.
	 */
	private void onClickInvite() {
		try {
			if (mChoseItem != null) {
				FamilyItem family = mChoseItem;
				if (family != null) {
					String content = genInviteContent(family);
					Intent it = new Intent(Intent.ACTION_SEND);
					it.setType("text/plain");
					it.putExtra(Intent.EXTRA_TEXT, content);
					startActivity(Intent.createChooser(it, "Choose Email Client"));
				}
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/**
	 * Runs on every onStart, so families saved elsewhere appear when the user comes back. The
	 * comma-joined id list sits under a key derived from the user name; each id's name and key sit
	 * under keys of their own and default to empty strings.
	 */
	private void initData() {
		try {
			if (mFamilyItems == null) {
				mFamilyItems = new ArrayList<FamilyItem>();
			} else {
				mFamilyItems.clear();
			}

			LocalData ld = new LocalData(this);
			final String userName = AppSettings.getInstance().getUserName();
			String familyId = ld.getString(
					AppKeys.genFamilyIdKey(userName), "");
			String[] familys = StringUtils.strToStrList(familyId, ",");
			// When strToStrList returns null, no items are added; the adapter is still notified,
			// so the list shows empty.
			if (familys != null) {
				for (String id : familys) {
					FamilyItem item = new FamilyItem();
					String name = ld.getString(
							AppKeys.genFamilyNameKey(id), "");
					String key = ld.getString(
							AppKeys.genFamilyKeyKey(id), "");
					item.setFamilyId(id);
					item.setFamilyKey(key);
					item.setFamilyName(name);

					mFamilyItems.add(item);
				}
			}
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);
		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mFamilyItems.clear();
		mFamilyItems = null;
		mFamilyLv = null;
		mAdapter = null;
	}

	/**
	 * Reloads the families each time the screen becomes visible. mChoseItem survives the reload
	 * and is matched again by id in getView.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		initData();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private class InviteAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFamilyItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mFamilyItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the row's Holder when the list recycles convertView, so the view lookups run once
		 * per inflated row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(Invite.this).inflate(
						R.layout.invite_listview_item, null);
				holder = new Holder();
				holder.familyIdTv = (TextView) convertView
						.findViewById(R.id.invite_listview_item_family_id);
				holder.familyNameTv = (TextView) convertView
						.findViewById(R.id.invite_listview_item_family_name);
				holder.familyKeyTv = (TextView) convertView
						.findViewById(R.id.invite_listview_item_family_key);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.invite_listview_item_cb);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			final FamilyItem family = mFamilyItems.get(position);
			if (family != null) {
				holder.familyIdTv.setText(family.getFamilyId());
				holder.familyNameTv.setText(family.getFamilyName());
				holder.familyKeyTv.setText(family.getFamilyKey());

				final CheckBox cb = holder.checkbox;
				// A recycled row still holds the listener and the check of the family it showed
				// before: the listener goes first, so that the check shown is this family's and the
				// choice stays as it is.
				cb.setOnCheckedChangeListener(null);
				// Ticks are decided by family id, because initData builds new FamilyItem objects
				// on each start and the chosen object is then a different instance.
				boolean chosen = mChoseItem != null
						&& mChoseItem.getFamilyId().equals(family.getFamilyId());
				cb.setChecked(chosen);
				if (chosen) {
					mChosedCheckBox.add(new SoftReference<CheckBox>(cb));
				}
				holder.checkbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								// Cleared first, so that unticking the chosen box leaves no
								// choice; when the box is being ticked, the choice is set again
								// below.
								mChoseItem = null;

								// 只允许选中一项：取消之前选中的复选框 (only when a box is checked:
								// unchecking one changes no other box)
								if (isChecked && mChosedCheckBox.size() > 0) {
									// The loop runs over a copy because setChecked(false) fires
									// this listener again for that box.
									for (SoftReference<CheckBox> scb : new ArrayList<SoftReference<CheckBox>>(
											mChosedCheckBox)) {
										// A soft-referenced box may already be collected, and is
										// then skipped; so is this box, when a recycled row holds it.
										if (scb.get() != null && scb.get() != buttonView) {
											scb.get().setChecked(false);
										}
									}
									mChosedCheckBox.clear();
								}

								// Done after the loop: unticking the other boxes fires their
								// listeners, which reset mChoseItem to null, so the pick must be
								// stored last.
								if (isChecked) {
									mChosedCheckBox
											.add(new SoftReference<CheckBox>(
													cb));
									mChoseItem = family;
								}
							}
						});
			}

			return convertView;
		}

		class Holder {
			TextView familyIdTv;

			TextView familyNameTv;

			TextView familyKeyTv;

			CheckBox checkbox;
		}
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.invite_ignore:
				onClickIgnore();
				break;
			case R.id.invite_invite_tv:
				onClickInvite();
				break;

			default:
				break;
			}
		}
	};
}
