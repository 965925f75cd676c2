/*
 * Lets a signed-in user create a family or join one, then moves on to the invite screen; a skip
 * button leads to the main screen instead. Two title-bar tabs choose which action button shows and
 * whether the first field is read as a family name or a family number. Each action takes the user
 * name from AppSettings, falling back to LocalData, validates both fields, and queues an Event on
 * mProcessor. That event's process() shows a loading dialog and passes an IAwsEvent to mFacade;
 * the IAmazonClientManager reports back through a callback stub. mEvents is shared by the click
 * handlers, the callbacks and onDestroy, and lets only one request of each kind be pending.
 */
package com.belnovan.ui.activity.Login;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovan.R;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.event.Event;
import com.belnovan.event.EventProcessor;
import com.belnovan.event.IAwsEvent;
import com.belnovan.event.IBooleanCallBack;
import com.belnovan.event.IStringCallBack;
import com.belnovan.service.aws.IAmazonClientManager;
import com.belnovan.ui.activity.FBActivity;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.util.FBLog;
import com.belnovan.util.UtilFunc;
import com.belnovan.util.UtilFuncs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreateFamily extends FBActivity {

	/**
	 * Intent extra read in initUI; when true, the skip button is hidden. Invite sets it to true
	 * when it opens this screen.
	 */
	public final static String KEY_FROM_INVITE = "from_invite";

	private TextView mCreateTabTv;
	private TextView mJoinTabTv;

	private EditText mFamilyNameEt;
	private EditText mFamilyKeyEt;
	private View mIgnoreBtn;
	private View mCreateBtn;
	private View mJoinBtn;

	/**
	 * Stays false unless the starting intent carries KEY_FROM_INVITE.
	 */
	private boolean mIsFromInvite = false;

	/**
	 * Created in initFileds and destroyed in clearFiled; both requests are queued on it as Events.
	 */
	private EventProcessor mProcessor;
	/**
	 * Holds the names of requests in flight. While a name is listed, a second identical request is
	 * not queued. Synchronized: the UI thread adds names, the service's answers remove them.
	 */
	private List<String> mEvents;
	/**
	 * Used here only to read the user name when AppSettings has none.
	 */
	private LocalData mLocalData;

	/**
	 * Rejects only null or empty text, and shows a toast when it does. The join path also passes
	 * the family number through here, so an empty number shows the name-empty message.
	 */
	private boolean isFamilyNameValid(String familyName) {
		if (UtilFuncs.isStrNullOrEmpty(familyName)) {
			UtilFunc.getInstance().showToastTip(this,
					R.string.create_family_name_cannot_empty);
			return false;
		}
		return true;
	}

	/**
	 * A key is valid only at exactly six characters, whatever they are. "abc123" passes; "12345",
	 * "1234567", null and empty fail.
	 */
	private boolean isFamilyKeyValid(String key) {
		if (UtilFuncs.isStrNullOrEmpty(key) || key.length() != 6) {
			UtilFunc.getInstance().showToastTip(this,
					R.string.create_family_key_ivalid);
			return false;
		}
		return true;
	}

	/**
	 * Called from the create callback with the id the service returned; it logs that id and leaves
	 * for the invite screen.
	 */
	private void onCreateSuccess(String familyId, String familyKey) {
		FBLog.d(true, LOGTAG, "创建成功:id=" + familyId);

		gotoInvite();
	}

	/**
	 * REORDER_TO_FRONT brings an existing Invite forward rather than stacking a new one. finish()
	 * then takes this screen off the back stack, so Back does not return here.
	 */
	private void gotoInvite() {
		Intent intent = new Intent();
		intent.setClass(this, Invite.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
	}

	/**
	 * Same flags and finish() as gotoInvite, but leads to the main screen; the skip button uses
	 * it.
	 */
	private void gotoMain() {
		Intent intent = new Intent();
		intent.setClass(this, MainScreen.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);

		finish();
	}

	/**
	 * Both fields are read at click time and kept as finals. The queued request therefore sends
	 * the values shown at the press, even if the fields are edited while it waits.
	 */
	private void onClickCreate() {
		final String familyName = mFamilyNameEt.getEditableText().toString();
		final String familyKey = mFamilyKeyEt.getEditableText().toString();
		String usrName = AppSettings.getInstance().getUserName();
		if (UtilFuncs.isStrNullOrEmpty(usrName)) {
			usrName = mLocalData.getString("userName", "");
		}

		// With no user name from either source, nothing is queued and only a toast is shown.
		if (UtilFuncs.isStrNullOrEmpty(usrName)) {
			UtilFunc.getInstance().showToastTip(this,
					R.string.create_family_username_empty);
		} else {
			final String username = usrName;
			// Because && stops at the first failure, an empty name together with a bad key shows
			// only the name toast.
			if (isFamilyNameValid(familyName) && isFamilyKeyValid(familyKey)) {
				Event event = new Event("createFamily") {

					@Override
					public void process() {
						showLoadingDialog();

						IStringCallBack.Stub callBack = new IStringCallBack.Stub() {

							@Override
							public void onPostExecute(String retStr)
									throws RemoteException {
								// The flag is cleared before the result is handled, so the user
								// can retry after a failure.
								// mEvents is null once the screen is destroyed.
								List<String> events = mEvents;
								if (events != null) {
									events.remove("createFamily");
								}

								dismissLoadingDialog();
								// The service signals failure with an empty string; any other
								// value is taken as the new family id.
								if (!"".equals(retStr)) {
									onCreateSuccess(retStr, familyKey);
								} else {
									UtilFunc.getInstance().showToastTip(
											CreateFamily.this,
											R.string.create_family_failed);
								}
							}
						};
						IAwsEvent.Stub awsEvent = new IAwsEvent.Stub() {

							@Override
							public void onExecute(
									IAmazonClientManager amazonClientManager)
									throws RemoteException {
								// Called with the client manager once the queued AWS event is
								// executed; the callback stub carries the answer back to this
								// screen.
								amazonClientManager.createFamily(username,
										familyName, familyKey, callBack);
							}
						};
						try {
							mFacade.addAwsEvent(awsEvent);
						} catch (Exception e) {
							// A RemoteException, or mFacade still null before the service
							// connects: the request is dropped, so its flag and the dialog go.
							e.printStackTrace();
							mEvents.remove("createFamily");
							dismissLoadingDialog();
						}
					}
				};

				// A click made while the same request is still pending is ignored.
				// The flag is set before the request is queued, so an answer cannot clear it first.
				if (!mEvents.contains("createFamily")) {
					mEvents.add("createFamily");
					mProcessor.addEvent(event);
				}

			}
		}
	}

	/**
	 * Mirrors onClickCreate, but the first field holds the family number (the join tab changes its
	 * hint) and the answer is a boolean. True shows a success toast and moves to the invite
	 * screen; false shows a failure toast and stays here.
	 */
	private void onClickJoin() {
		final String familyId = mFamilyNameEt.getEditableText().toString();
		final String familyKey = mFamilyKeyEt.getEditableText().toString();
		String usrName = AppSettings.getInstance().getUserName();
		if (UtilFuncs.isStrNullOrEmpty(usrName)) {
			usrName = mLocalData.getString("userName", "");
		}

		if (UtilFuncs.isStrNullOrEmpty(usrName)) {
			UtilFunc.getInstance().showToastTip(this,
					R.string.create_family_username_empty);
		} else {
			final String username = usrName;
			if (isFamilyNameValid(familyId) && isFamilyKeyValid(familyKey)) {
				Event event = new Event("joinFamily") {

					@Override
					public void process() {
						showLoadingDialog();

						IBooleanCallBack.Stub callBack = new IBooleanCallBack.Stub() {

							@Override
							public void onPostExecute(boolean bret)
									throws RemoteException {
								// The same clearing as for create: the join flag is freed before
								// the outcome is shown.
								// mEvents is null once the screen is destroyed.
								List<String> events = mEvents;
								if (events != null) {
									events.remove("joinFamily");
								}

								dismissLoadingDialog();
								if (bret) {
									UtilFunc.getInstance().showToastTip(
											CreateFamily.this,
											R.string.join_family_success);
									gotoInvite();
								} else {
									UtilFunc.getInstance().showToastTip(
											CreateFamily.this,
											R.string.join_family_failed);
								}
							}
						};
						IAwsEvent.Stub awsEvent = new IAwsEvent.Stub() {

							@Override
							public void onExecute(
									IAmazonClientManager amazonClientManager)
									throws RemoteException {
								amazonClientManager.joinToFamily(username,
										familyId, familyKey, callBack);
							}
						};
						try {
							mFacade.addAwsEvent(awsEvent);
						} catch (Exception e) {
							// A RemoteException, or mFacade still null before the service
							// connects: the request is dropped, so its flag and the dialog go.
							e.printStackTrace();
							mEvents.remove("joinFamily");
							dismissLoadingDialog();
						}
					}
				};

				// Only one pending join at a time; as with create, the flag is set before the
				// request is queued.
				if (!mEvents.contains("joinFamily")) {
					mEvents.add("joinFamily");
					mProcessor.addEvent(event);
				}
			}
		}
	}

	private void onClickIgnore() {
		gotoMain();
	}

	/**
	 * Binds the views and listeners and reads the intent extra. No tab is applied here, so until
	 * one is tapped the buttons and hint stay as the layout defines them.
	 */
	private void initUI() {
		mIgnoreBtn = findViewById(R.id.create_family_ignore);

		mFamilyNameEt = (EditText) findViewById(R.id.create_family_name_et);
		mFamilyKeyEt = (EditText) findViewById(R.id.create_family_key_et);
		mCreateBtn = findViewById(R.id.create_family_create_tv);
		mJoinBtn = findViewById(R.id.create_family_join_tv);

		mIgnoreBtn.setOnClickListener(mOnCliclLisnter);
		mCreateBtn.setOnClickListener(mOnCliclLisnter);
		mJoinBtn.setOnClickListener(mOnCliclLisnter);

		// 判断是否是从邀请界面过来的
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(KEY_FROM_INVITE)) {
			mIsFromInvite = bundle.getBoolean(KEY_FROM_INVITE);
		}

		if (mIsFromInvite) {
			mIgnoreBtn.setVisibility(View.GONE);
		}

		mCreateTabTv = (TextView) findViewById(R.id.create_family_titlebar_create_tab);
		mJoinTabTv = (TextView) findViewById(R.id.create_family_titlebar_join_tab);

		mCreateTabTv.setOnClickListener(mOnCliclLisnter);
		mJoinTabTv.setOnClickListener(mOnCliclLisnter);
	}

	private void initFileds() {
		mEvents = Collections.synchronizedList(new ArrayList<String>());
		mProcessor = new EventProcessor("createFamily");
		mLocalData = new LocalData(this);
	}

	/**
	 * Runs after super.onDestroy(). It empties and drops the request list and destroys the
	 * processor, so any callback that arrives later sees a null list.
	 */
	private void clearFiled() {
		mEvents.clear();
		mEvents = null;

		mProcessor.destroy();
		mProcessor = null;

		mLocalData = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initUI, or its findViewById calls find no views.
		setContentView(R.layout.create_family);

		initUI();
		initFileds();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clearFiled();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private View.OnClickListener mOnCliclLisnter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The tab cases change only what is shown, and each mirrors the other: show its own
			// action button, hide the other one, and swap the highlight colours.
			case R.id.create_family_titlebar_join_tab:
				mCreateBtn.setVisibility(View.GONE);
				mJoinBtn.setVisibility(View.VISIBLE);
				// In join mode the first field holds the family number that onClickJoin passes to
				// joinToFamily.
				mFamilyNameEt
						.setHint(getResources().getString(R.string.family_number));
				mJoinTabTv.setBackgroundColor(getResources().getColor(
						R.color.black_btn_pressed));
				mCreateTabTv.setBackgroundColor(getResources().getColor(
						R.color.black_btn_nor));
				break;
			case R.id.create_family_titlebar_create_tab:
				mJoinBtn.setVisibility(View.GONE);
				mCreateBtn.setVisibility(View.VISIBLE);
				mFamilyNameEt
						.setHint(getResources().getString(R.string.family_name));
				mCreateTabTv.setBackgroundColor(getResources().getColor(
						R.color.black_btn_pressed));
				mJoinTabTv.setBackgroundColor(getResources().getColor(
						R.color.black_btn_nor));
				break;

			case R.id.create_family_ignore:
				onClickIgnore();
				break;
			case R.id.create_family_create_tv:
				onClickCreate();
				break;
			case R.id.create_family_join_tv:
				onClickJoin();
				break;
			}
		}
	};
}
