/*
 * Runs a login and register screen. A click on login or register reads the two text fields, shows
 * a loading dialog and hands a request to the service through mFacade as an AWS event, whose
 * onExecute reports back from off the UI thread. mEvents holds the key of each request still in
 * flight, so a repeated tap on the same action is ignored until the event's own callback removes
 * that key. A successful register chains into a login with addUserToDb true. A failed register or
 * login posts a tip to LoginHandler. A successful login opens the main screen when a family id is
 * stored locally for that username, and the personal settings screen otherwise.
 */
package com.belnovan.ui.activity.Login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnovan.R;
import com.belnovan.config.AppKeys;
import com.belnovan.config.LocalData;
import com.belnovan.event.Event;
import com.belnovan.event.EventProcessor;
import com.belnovan.event.IAwsEvent;
import com.belnovan.event.IBooleanCallBack;
import com.belnovan.event.IEvent;
import com.belnovan.service.aws.IAmazonClientManager;
import com.belnovan.ui.activity.FBActivity;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.util.FBLog;
import com.belnovan.util.UtilFuncs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Login extends FBActivity {
	private EditText mUsernameEt;
	private EditText mPasswordEt;
	private TextView mLoginTv;
	private TextView mRegisterTv;
	private TextView mErrorTipTv;
	private View mIgnorBtn;
	private EventProcessor mEventProcessor;
	/**
	 * Keys of requests handed to the service and not yet answered; a key present here blocks a new
	 * request of the same kind.
	 */
	private List<String> mEvents;
	private View.OnClickListener mOnClickListener;

	/**
	 * Used both as Event keys and as mEvents entries, so a pending register does not block a login
	 * and vice versa.
	 */
	private final String LOGIN = "login";
	private final String REGISTER = "register";

	/**
	 * Message codes for LoginHandler: show msg.obj as the error tip, or clear and hide it.
	 */
	private final int HANDLE_SHOW_TIPS = 10001;
	private final int HANDLE_HIDE_TIPS = 10002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_register);
		mEventProcessor = new EventProcessor("Login");
		// Synchronized: the UI thread adds keys, the service's thread removes them.
		mEvents = Collections.synchronizedList(new ArrayList<String>());
		// Bound to the main looper, so tips posted from service callbacks update views on the UI
		// thread.
		mHandler = new LoginHandler(Looper.getMainLooper());
		initUI();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling mEvents is what the callbacks and the chained login check to see that the screen
		// is gone.
		mEventProcessor.destroy();
		mEventProcessor = null;
		mEvents.clear();
		mEvents = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void initUI() {
		try {
			mUsernameEt = (EditText) findViewById(R.id.login_username_et);
			mPasswordEt = (EditText) findViewById(R.id.login_password_et);
			mLoginTv = (TextView) findViewById(R.id.login_login_tv);
			mRegisterTv = (TextView) findViewById(R.id.login_register_tv);
			mErrorTipTv = (TextView) findViewById(R.id.login_error_tip_tv);
			mIgnorBtn = findViewById(R.id.login_register_ignore);
			// The listener is built here and must exist before it is attached below.
			initClickListener();
			mLoginTv.setOnClickListener(mOnClickListener);
			mRegisterTv.setOnClickListener(mOnClickListener);
			mIgnorBtn.setOnClickListener(mOnClickListener);
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/**
	 * A null or empty username or password returns here without queueing anything, and takes down
	 * the loading dialog that the click showed.
	 */
	private void register(final String username, final String password) {
		if (UtilFuncs.isStrNullOrEmpty(username)
				|| UtilFuncs.isStrNullOrEmpty(password)) {
			dismissLoadingDialog();
			return;
		}
		// On failure it closes the dialog and shows register_failed. On success the dialog stays
		// up and login runs on the main thread with the same credentials and addUserToDb true.
		final IBooleanCallBack callBack = new IBooleanCallBack.Stub() {
			@Override
			public void onPostExecute(boolean result) throws RemoteException {
				if (!result) {
					dismissLoadingDialog();
					Message msg = mHandler.obtainMessage();
					msg.what = HANDLE_SHOW_TIPS;
					msg.obj = UtilFuncs
							.getStrFromRes(R.string.register_failed, Login.this);
					msg.sendToTarget();
				} else {
					FBLog.d(true, LOGTAG, "注册成功...");
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// Not once the screen is destroyed (mEvents is then null).
							if (mEvents != null) {
								login(username, password, true);
							}
						}
					});
				}
			}
		};

		final Event registerEvent = new Event(REGISTER) {

			@Override
			public void process() {
				IAwsEvent awsEvent = new IAwsEvent.Stub() {

					@Override
					public void onExecute(IAmazonClientManager amazonClientManager)
							throws RemoteException {
						FBLog.d(true, LOGTAG, "开始注册...");
						boolean result = amazonClientManager.register(username,
								password);
						// mEvents is null once the screen is destroyed.
						List<String> events = mEvents;
						if (events != null) {
							// Removed before the callback, so after a failed register the user can
							// try again at once.
							events.remove(REGISTER);
						}
						callBack.onPostExecute(result);
					}
				};
				try {
					mFacade.addAwsEvent(awsEvent);
				} catch (Exception e) {
					// A RemoteException, or mFacade still null before the service connects: the
					// request is dropped, so the key and the dialog go.
					e.printStackTrace();
					mEvents.remove(REGISTER);
					dismissLoadingDialog();
				}
			}

		};
		// Two quick taps on register: the first adds "register" and queues the request; the second
		// finds the key and only logs.
		if (!mEvents.contains(registerEvent.getKey())) {
			mEvents.add(registerEvent.getKey());
			registerEvent.process();
		} else {
			FBLog.d(true, LOGTAG, "已经有一个登陆事件在处理，不能重复添加!");
		}
	}

	/**
	 * addUserToDb is false from the login button and true when chained after a successful
	 * register; it is passed on to the service's login.
	 */
	private void login(final String username, final String password,
			final boolean addUserToDb) {
		if (UtilFuncs.isStrNullOrEmpty(username)
				|| UtilFuncs.isStrNullOrEmpty(password)) {
			dismissLoadingDialog();
			return;
		}
		Event loginEvent = new Event(LOGIN) {

			@Override
			public void process() {
				IAwsEvent awsEvent = new IAwsEvent.Stub() {

					@Override
					public void onExecute(IAmazonClientManager amazonClientManager)
							throws RemoteException {
						FBLog.d(true, LOGTAG, "开始登陆...");
						boolean result = amazonClientManager.login(username,
								password, addUserToDb);
						// Dismissed before the result is checked, so success and failure both
						// close the dialog.
						dismissLoadingDialog();
						// mEvents is null once the screen is destroyed.
						List<String> events = mEvents;
						if (events != null) {
							events.remove(LOGIN);
						}
						if (!result) {
							Message msg = mHandler.obtainMessage();
							msg.what = HANDLE_SHOW_TIPS;
							msg.obj = UtilFuncs.getStrFromRes(
									R.string.login_failed, Login.this);
							msg.sendToTarget();
						} else {
							// A missing family-id entry and a stored empty string both read as ""
							// and lead to personal settings.
							LocalData localData = new LocalData(Login.this);
							String familyId = localData.getString(
									AppKeys.genFamilyIdKey(username), "");
							if (!"".equals(familyId)) {
								gotoMain();
							} else {
								gotoSettingPersonal();
							}
						}
					}
				};

				try {
					mFacade.addAwsEvent(awsEvent);
				} catch (Exception e) {
					// As for register: the dropped request frees its key and the dialog.
					e.printStackTrace();
					mEvents.remove(LOGIN);
					dismissLoadingDialog();
				}
			}

		};
		if (!mEvents.contains(loginEvent.getKey())) {
			mEvents.add(loginEvent.getKey());
			loginEvent.process();
		} else {
			FBLog.d(true, LOGTAG, "已经有一个登陆事件在处理，不能重复添加!");
		}
	}

	private void onClickLoginTv() {
		try {
			// Shown before any validation; login and register dismiss it themselves on empty
			// input.
			super.showLoadingDialog();
			String username = mUsernameEt.getEditableText().toString();
			String password = mPasswordEt.getEditableText().toString();
			login(username, password, false);
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	private void gotoMain() {
		Intent main = new Intent();
		main.setClass(this, MainScreen.class);
		// With SINGLE_TOP and REORDER_TO_FRONT, an existing main screen is brought forward rather
		// than stacked again, and finish drops Login from the back stack.
		main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(main);
		finish();
	}

	private void gotoSettingPersonal() {
		Intent intent = new Intent();
		intent.setClass(this, SettingPersonal.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	private void onClickRegisterTv() {
		try {
			super.showLoadingDialog();
			String username = mUsernameEt.getEditableText().toString();
			String password = mPasswordEt.getEditableText().toString();
			register(username, password);
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	private void initClickListener() {
		mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click first queues a hide of the old tip; going through the handler orders
				// it after any show already queued.
				reset();
				switch (v.getId()) {
				case R.id.login_login_tv:
					onClickLoginTv();
					break;
				case R.id.login_register_tv:
					onClickRegisterTv();
					break;
				case R.id.login_register_ignore:
					onClickIgnore();
					break;
				default:
					break;
				}
			}

		};
	}

	/**
	 * Confirming goes to the main screen with no login at all; cancelling does nothing.
	 */
	private void onClickIgnore() {
		IEvent confirmEvent = new IEvent() {

			@Override
			public void process() {
				gotoMain();
			}
		};
		IEvent cancelEvent = new IEvent() {

			@Override
			public void process() {
			}
		};
		// 跳过注册按钮被点击的时候，弹出本地模式的提示，点击确定的话，则进入主界面
		UtilFuncs.createConfireAlertDialog(getResources().getString(R.string.tips),
				getResources().getString(R.string.login_register_localModeTipsTitle),
				this, confirmEvent, cancelEvent);
	}

	private void reset() {
		mHandler.sendEmptyMessage(HANDLE_HIDE_TIPS);
	}

	private class LoginHandler extends Handler {

		LoginHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Ignores a null message.
			if (msg == null) {
				return;
			}
			switch (msg.what) {
			case HANDLE_SHOW_TIPS:
				handleShowTips(msg);
				break;
			case HANDLE_HIDE_TIPS:
				handleHideTips(msg);
				break;
			default:
				break;
			}
		}

		private void handleShowTips(Message msg) {
			// String.valueOf shows a null obj as the text "null" rather than failing.
			String tip = String.valueOf(msg.obj);
			mErrorTipTv.setText(tip);
			mErrorTipTv.setVisibility(View.VISIBLE);
		}

		private void handleHideTips(Message msg) {
			// INVISIBLE keeps the tip's space in the layout, so the form does not shift when it
			// hides.
			mErrorTipTv.setText("");
			mErrorTipTv.setVisibility(View.INVISIBLE);
		}
	}
}
