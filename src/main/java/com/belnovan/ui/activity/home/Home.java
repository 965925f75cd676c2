/*
 * Drives the home page of a family feed: it fills a pull-to-refresh list of DynamicItem entries
 * for the chosen family and lets the user switch families through a popup. Entries come from two
 * sources: a local database read queued through MainScreen.addEvent, and a server read queued on a
 * private EventProcessor. Both are handed to the host's facade, and each answer comes back as a
 * Message to HomeHandler on the main looper, which merges it into mDynamicList and refreshes the
 * adapter. Server results are also written to the database and raise the stored max id that the
 * next server read starts from. The synchronized mEvents list holds keys of pending requests so
 * repeats are dropped until a callback clears them. mImgviewToUrlKeyMap ties each recycled
 * ImageView to what it currently shows, so late image loads don't land on the wrong row.
 */
package com.belnovan.ui.activity.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnovan.R;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LayoutSettings;
import com.belnovan.config.LocalData;
import com.belnovan.data.FBDataBase;
import com.belnovan.data.IDBFacade;
import com.belnovan.event.Event;
import com.belnovan.event.EventProcessor;
import com.belnovan.event.IAwsEvent;
import com.belnovan.event.IBooleanCallBack;
import com.belnovan.event.IDBEvent;
import com.belnovan.event.IDynamicItemListCallBack;
import com.belnovan.event.IEvent;
import com.belnovan.service.aws.IAmazonClientManager;
import com.belnovan.ui.HomeSpace;
import com.belnovan.ui.IOnRefreshListener;
import com.belnovan.ui.IPage;
import com.belnovan.ui.activity.Login.FamilyItem;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.util.FBLog;
import com.belnovan.util.ResourceManager;
import com.belnovan.util.StringUtils;
import com.belnovan.util.UtilFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Home implements IPage {
	/**
	 * Passed to FBLog.d as the switch for this class's debug logging.
	 */
	private final boolean isLog = true;
	private final String LOGTAG = "[Home]";
	/**
	 * Message codes for HomeHandler. The first two carry a List<DynamicItem> in obj, from the
	 * server or the local database; the last two start and stop the spin of the refresh view.
	 */
	private final int HANDLE_LOAD_DYNAMICS_FROM_SERVER = 1101;
	private final int HANDLE_LOAD_DYNAMICS_FROM_LOCALDB = 1102;
	private final int HANDLE_START_REFRESH_ANIMATION = 1201;
	private final int HANDLE_STOP_REFRESH_ANIMATION = 1202;

	private HomeSpace mHomeSpace;
	private MainScreen mMainScreen;

	private DynamicListView mDynamicListView;
	private DynamicListAdapter mDynamicListAdapter;
	private List<DynamicItem> mDynamicList;
	private List<String> mEvents;

	private ImageView mMenuBtn;
	private ImageView mAddBtn;
	private TextView mHomeTitleBarFamilyTv;

	private View.OnClickListener mOnClickListener;
	/**
	 * Bound to the main looper so list and view updates run on the UI thread even though callbacks
	 * arrive elsewhere. destroy sets it to null, and callbacks check for that before sending.
	 */
	private Handler mHandler = new HomeHandler(Looper.getMainLooper());

	private LocalData mLocalData;
	private EventProcessor mEventProcessor;

	private PopupWindow mChoseFamilyWindow;
	private ChoseFamilyAdapter mFamilyAdapter;
	private List<FamilyItem> mFamilyItems;
	private FamilyItem mChosedFamily = null;
	/**
	 * Set by the first onServiceConnected so the initial local read happens once; later
	 * connections only read the server.
	 */
	private boolean mIsLoadedDataFromDb = false;
	/**
	 * True between clearOnSnapOut and the next initOnSnapIn; while set, both load handlers drop
	 * incoming lists instead of showing them.
	 */
	private boolean mIsSnapOut = false;
	/**
	 * Key is an ImageView's hashCode; the value names what that view currently shows: the avatar
	 * key for head views, the dynamic id for photo views. Async image loads compare against it
	 * before touching the view.
	 */
	private Map<Integer, String> mImgviewToUrlKeyMap;
	private ResourceManager mResManager;
	private Animation mRotateAnim;
	private View mRefreshView;
	/**
	 * A footer pull loads the next page from the local database, starting at the id of the bottom
	 * item and appending without clearing.
	 */
	private IOnRefreshListener mFootRefreshListener = new IOnRefreshListener() {

		@Override
		public void onRefresh() {
			if (mDynamicList != null && mDynamicList.size() > 0) {
				try {
					// Ids are numeric strings; a non-numeric id throws and is only logged, so no
					// page is loaded.
					long startId = Long.parseLong(mDynamicList.get(mDynamicList.size() - 1).getDynamicId());
					loadDataFromLocal(startId, false, false);
				} catch (Exception e) {
					FBLog.e(e);
				}
			}
		}
	};

	/**
	 * Order matters: the click listener must exist before initUI attaches it, and the title view
	 * from initUI must exist before initFiled selects a family and sets its name.
	 */
	public Home(HomeSpace parentSpace, MainScreen mainScreen) {
		mHomeSpace = parentSpace;
		mMainScreen = mainScreen;
		initOnClickListener();
		initUI();
		initDynamicListView();
		initFiled();
	}

	private void showChoseFamilyWindow() {
		if (mFamilyItems == null) {
			mFamilyItems = new ArrayList<FamilyItem>();
		}
		// Popup and adapter are built once, 300 pixels wide; this adapter replaces any one
		// initFamilyItems made earlier and is the one bound to the list.
		if (mChoseFamilyWindow == null) {
			View choseFamilyView = LayoutInflater.from(mMainScreen).inflate(R.layout.home_chose_family_popupwindow, null);
			ListView choseFamilyLv = (ListView) choseFamilyView.findViewById(R.id.home_chose_family_lv);
			mFamilyAdapter = new ChoseFamilyAdapter();
			choseFamilyLv.setAdapter(mFamilyAdapter);
			mChoseFamilyWindow = new PopupWindow(choseFamilyView, 300, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Calls while the popup is already showing do nothing.
		if (mChoseFamilyWindow != null && mChoseFamilyWindow.isShowing() == false) {
			mChoseFamilyWindow.showAtLocation(mHomeSpace, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * Exceptions from dismiss are only logged, so destroy and snap-out can call this at any point.
	 */
	private void dismissChoseFamilyWindow() {
		try {
			if (mChoseFamilyWindow != null && mChoseFamilyWindow.isShowing()) {
				mChoseFamilyWindow.dismiss();
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	private void initFiled() {
		mFamilyItems = new ArrayList<FamilyItem>();
		mLocalData = mMainScreen.getLocalData();
		// Synchronized since keys are added here and removed from service callbacks that need not
		// run on the main thread.
		mEvents = Collections.synchronizedList(new ArrayList<String>());
		mEventProcessor = new EventProcessor("home");
		mResManager = new ResourceManager(mMainScreen.getResources());
		mImgviewToUrlKeyMap = new HashMap<Integer, String>();
		initFamilyItems();
	}

	private void initDynamicListView() {
		mDynamicListView = (DynamicListView) mHomeSpace.findViewById(R.id.home_dongtai_lv);
		mDynamicList = new ArrayList<DynamicItem>();
		mDynamicListAdapter = new DynamicListAdapter();
		mDynamicListView.setAdapter(mDynamicListAdapter);
		IOnRefreshListener refreshListener = new IOnRefreshListener() {

			@Override
			public void onRefresh() {
				// A header pull starts a server read and ends the header state right away on the
				// main thread; the spin of the refresh view, not the header, follows the read to
				// its end.
				loadDataFromServer();
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mDynamicListView.onHeadRefreshComplete();
					}
				});
			}
		};
		mDynamicListView.setOnRefreshListener(refreshListener);
		// Footer starts in the no-more-data state until a load reports a full page.
		mDynamicListView.setShowFooterView(true, mFootRefreshListener);
		mDynamicListView.onFooterRefreshComplete(false);
	}

	private void initFamilyItems() {
		try {
			if (mFamilyItems == null) {
				mFamilyItems = new ArrayList<FamilyItem>();
			} else {
				mFamilyItems.clear();
			}
			String userName = AppSettings.getInstance().getUserName();
			// Family ids are stored as one comma-separated string under a key built from the user
			// name, so "12,34" gives two items. Names and keys come from per-family keys,
			// defaulting to empty.
			String[] familyIds = StringUtils.strToStrList(mLocalData.getString(AppKeys.genFamilyIdKey(userName), ""), ",");
			if (familyIds != null) {
				for (String familyId : familyIds) {
					FamilyItem item = new FamilyItem();
					String familyName = mLocalData.getString(AppKeys.genFamilyNameKey(familyId), "");
					String familyKey = mLocalData.getString(AppKeys.genFamilyKeyKey(familyId), "");
					item.setFamilyId(familyId);
					item.setFamilyKey(familyKey);
					item.setFamilyName(familyName);
					mFamilyItems.add(item);
				}
				// The first family becomes the chosen one only when none is chosen yet, so a
				// reload on snap-in keeps the user's current choice.
				if (mFamilyItems.size() > 0 && mChosedFamily == null) {
					mChosedFamily = mFamilyItems.get(0);
					setHomeTitleFamilyName();
				}
				if (mFamilyAdapter == null) {
					mFamilyAdapter = new ChoseFamilyAdapter();
				}
				mFamilyAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/**
	 * Queues a database read of the chosen family's items from startId. isLarge goes straight to
	 * readDynamicItems, and needClear travels as arg1 (1 or 0) so the handler knows whether to
	 * replace the list. Does nothing until a family is chosen.
	 */
	private void loadDataFromLocal(final long startId, final boolean isLarge, final boolean needClear) {
		if (mChosedFamily == null) {
			return;
		}
		final String familyId = mChosedFamily.getFamilyId();
		final String eventKey = "loadDataFromLocal" + familyId;
		Event event = new Event("loadDataFromLocal") {

			@Override
			public void process() {
				IDBEvent dbEvent = new IDBEvent.Stub() {

					@Override
					public void onExecute(IDBFacade dbFacade) throws RemoteException {
						IDynamicItemListCallBack callBack = new IDynamicItemListCallBack.Stub() {
							@Override
							public void onPostExecute(List<DynamicItem> dynamicList) throws RemoteException {
								// The pending key is cleared first, so the next load of this
								// family can start even if the handler is already gone.
								mEvents.remove(eventKey);
								if (mHandler == null) {
									return;
								}
								Message msg = mHandler.obtainMessage();
								msg.what = HANDLE_LOAD_DYNAMICS_FROM_LOCALDB;
								msg.obj = dynamicList;
								if (needClear) {
									msg.arg1 = 1;
								} else {
									msg.arg1 = 0;
								}
								msg.sendToTarget();
							}
						};
						if (dbFacade != null) {
							dbFacade.readDynamicItems(startId, isLarge, familyId, callBack);
						}
					}
				};
				try {
					// If queuing fails, the key is removed here, since no callback will clear it.
					mMainScreen.getFacade().addDBEvent(dbEvent);
				} catch (RemoteException e) {
					mEvents.remove(eventKey);
					e.printStackTrace();
				}
			}
		};
		// The key is per family, shared by every start id. While one read of the family is pending,
		// further calls for it are dropped, not queued. The key is cleared only in the callback, so
		// a read that never calls back blocks all later local loads of that family.
		if (mEvents.contains(eventKey) == false) {
			mEvents.add(eventKey);
			mMainScreen.addEvent(event);
		}
	}

	/**
	 * Returns 0 when no family is chosen or nothing is stored. Callers add 1, so a stored max of
	 * 500 makes the read start at 501.
	 */
	private long getLocalMaxDynamicGid() {
		long localMaxGid = 0;
		if (mChosedFamily != null) {
			localMaxGid = mLocalData.getLong(AppKeys.genFamilyMaxDynamicIdKey(mChosedFamily.getFamilyId()), 0);
		}
		return localMaxGid;
	}

	private void loadDataFromServer() {
		try {
			if (mChosedFamily == null) {
				return;
			}
			final String familyId = mChosedFamily.getFamilyId();
			// The server read starts from the stored max id that insertToDb updates after each
			// non-empty batch; the count passed with it is 1000.
			final long startId = mLocalData.getLong(AppKeys.genFamilyMaxDynamicIdKey(familyId), 0);
			Event event = new Event("loadDataFromServer") {

				@Override
				public void process() {
					IDynamicItemListCallBack callBack = new IDynamicItemListCallBack.Stub() {

						@Override
						public void onPostExecute(List<DynamicItem> dynamicItems) throws RemoteException {
							// The dedupe key is a fixed string, not per family, so while one
							// server read is pending any other, even for another family, is
							// dropped.
							if (mEvents.contains("loadDataFromServer")) {
								mEvents.remove("loadDataFromServer");
							}
							if (mHandler == null) {
								return;
							}
							Message msg = mHandler.obtainMessage();
							msg.what = HANDLE_LOAD_DYNAMICS_FROM_SERVER;
							msg.obj = dynamicItems;
							msg.sendToTarget();
							// Stop is queued after the data message on the same handler, so the
							// spin ends after the list is updated.
							mHandler.sendEmptyMessage(HANDLE_STOP_REFRESH_ANIMATION);
						}
					};
					IAwsEvent awsEvent = new IAwsEvent.Stub() {
						@Override
						public void onExecute(IAmazonClientManager amazonClientManager) throws RemoteException {
							if (mHandler != null) {
								// Skipped once destroy has set the handler to null, so no read is
								// made for a torn-down page.
								amazonClientManager.readDynamicItems(familyId, startId, 1000, callBack);
							}
						}
					};
					try {
						mMainScreen.getFacade().addAwsEvent(awsEvent);
						// Spin starts only after the request is queued; if queuing throws, neither
						// start nor stop is sent.
						mHandler.sendEmptyMessage(HANDLE_START_REFRESH_ANIMATION);
					} catch (RemoteException e) {
						mEvents.remove("loadDataFromServer");
						e.printStackTrace();
					}
				}
			};
			addEvent(event, "loadDataFromServer");
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/**
	 * Runs the event on the private processor only when no event with the same key is pending. The
	 * key must later be removed by its callback or its failure path.
	 */
	private void addEvent(IEvent event, String eventKey) {
		if (mEvents.contains(eventKey) == false) {
			mEvents.add(eventKey);
			mEventProcessor.addEvent(event);
		}
	}

	private void initUI() {
		try {
			mMenuBtn = (ImageView) mHomeSpace.findViewById(R.id.home_titlebar_menu);
			mAddBtn = (ImageView) mHomeSpace.findViewById(R.id.home_titlebar_add_share);
			mAddBtn.setOnClickListener(mOnClickListener);
			mMenuBtn.setOnClickListener(mOnClickListener);
			mHomeTitleBarFamilyTv = (TextView) mHomeSpace.findViewById(R.id.home_titlebar_tv);
			mHomeTitleBarFamilyTv.setOnClickListener(mOnClickListener);
			mRefreshView = mHomeSpace.findViewById(R.id.dynamic_head_view_refresh);
			mRefreshView.setOnClickListener(mOnClickListener);
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/**
	 * Toggles the family popup open or closed.
	 */
	private void onClickHomeTitleFamilyTv() {
		if (mChoseFamilyWindow != null && mChoseFamilyWindow.isShowing()) {
			dismissChoseFamilyWindow();
		} else {
			showChoseFamilyWindow();
		}
	}

	private void initOnClickListener() {
		if (mOnClickListener == null) {
			mOnClickListener = new OnClickListener() {

				@Override
				public void onClick(View view) {
					switch (view.getId()) {
					case R.id.dynamic_head_view_refresh:
						loadDataFromServer();
						break;
					case R.id.home_titlebar_menu:
						onClickMenu();
						break;
					case R.id.home_titlebar_tv:
						onClickHomeTitleFamilyTv();
						break;
					case R.id.home_titlebar_add_share:
						onClickAddShare();
						break;
					default:
						break;
					}
				}
			};
		}
	}

	private void onClickMenu() {
		mMainScreen.snapHomeOut();
	}

	/**
	 * Opens the share screen for the chosen family; without one, no familyId extra is sent.
	 */
	private void onClickAddShare() {
		Intent intent = new Intent();
		intent.setClass(mMainScreen, HomeAddShareActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (mChosedFamily != null) {
			intent.putExtra("familyId", mChosedFamily.getFamilyId());
		}
		mMainScreen.startActivity(intent);
	}

	/**
	 * Sets the home title family name.
	 */
	private void setHomeTitleFamilyName() {
		if (mChosedFamily != null) {
			mHomeTitleBarFamilyTv.setText(mChosedFamily.getFamilyName());
		}
	}

	/**
	 * The clear is posted, so it runs on the main thread before the handler sees the new read's
	 * result, which is queued later. The read starts at the stored max plus one and asks the
	 * handler to replace the list.
	 */
	private void onFamilyIdChanged() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mDynamicList.clear();
				mDynamicListAdapter.notifyDataSetChanged();
			}
		});
		loadDataFromLocal(getLocalMaxDynamicGid() + 1, false, true);
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void initOnSnapIn() {
		// Reloads the family list from local data, resets the footer, and reads the first local
		// page with clearing.
		initFamilyItems();
		mDynamicListView.onFooterRefreshComplete(false);
		loadDataFromLocal(getLocalMaxDynamicGid() + 1, false, true);
		// Resetting after the read is queued is enough, since its result is handled later on the
		// main thread.
		mIsSnapOut = false;
	}

	@Override
	public void clearOnSnapOut() {
		// Empties the list and frees bitmaps held by the resource manager while the page is off
		// screen; any failure is only printed.
		try {
			mDynamicList.clear();
			mDynamicListAdapter.notifyDataSetChanged();
			mResManager.recycleAll();
			mIsSnapOut = true;
			dismissChoseFamilyWindow();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this, the handler is null, so callbacks still in flight return without posting, and
	 * the page is not meant to be snapped in again.
	 */
	@Override
	public void destroy() {
		mDynamicList.clear();
		mDynamicList = null;
		mEvents.clear();
		mResManager.recycleAll();
		mMainScreen = null;
		mLocalData = null;
		mHandler = null;
		mHomeSpace = null;
		dismissChoseFamilyWindow();
	}

	public void onServiceConnected() {
		// The first connection also shows what the database holds; every connection then asks the
		// server for items.
		if (mIsLoadedDataFromDb == false) {
			loadDataFromLocal(getLocalMaxDynamicGid() + 1, false, true);
			mIsLoadedDataFromDb = true;
		}
		loadDataFromServer();
	}

	/**
	 * Queued on the private processor: writes each item through the database facade and stores the
	 * first item's id as the family's max id, which the next server read starts from. A null or
	 * empty list is ignored.
	 */
	private void insertToDb(final List<DynamicItem> list) {
		if (list != null && list.size() > 0) {
			IEvent event = new IEvent() {

				@Override
				public void process() {
					IDBEvent dbEvent = new IDBEvent.Stub() {

						@Override
						public void onExecute(IDBFacade dbFacade) throws RemoteException {
							for (DynamicItem dItem : list) {
								dbFacade.insertDynamicItem(dItem);
							}
						}
					};
					try {
						// A bad id or missing family is skipped silently, leaving the stored max
						// unchanged, while the items are still inserted.
						long dynamicId = Long.parseLong(list.get(0).getDynamicId());
						mLocalData.putLong(AppKeys.genFamilyMaxDynamicIdKey(list.get(0).getmFamilyId()), dynamicId);
					} catch (Exception e) {

					}
					try {
						mMainScreen.getFacade().addDBEvent(dbEvent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			};
			mEventProcessor.addEvent(event);
		}
	}

	private void startFreshViewRotate() {
		// The animation is loaded once and reused for later spins.
		if (mRotateAnim == null) {
			mRotateAnim = AnimationUtils.loadAnimation(mMainScreen, R.anim.rotate);
		}
		mRefreshView.startAnimation(mRotateAnim);
	}

	private void stopFreshViewRotate() {
		if (mRefreshView.getAnimation() != null) {
			mRefreshView.clearAnimation();
		}
	}

	private class HomeHandler extends Handler {

		HomeHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Saves the batch, then shows it only if the page is on screen and the batch belongs to
		 * the chosen family.
		 */
		private void handleLoadDynamicsFromServer(Message msg) {
			try {
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					List<DynamicItem> list = (List<DynamicItem>) msg.obj;
					if (list != null && list.size() > 0) {
						// Items are saved even when the page is snapped out, so they appear on the
						// next local read.
						insertToDb(list);
						if (mIsSnapOut == false) {
							if ((mChosedFamily != null && mChosedFamily.getFamilyId().equals(list.get(0).getmFamilyId()))) {
								if (mDynamicList == null) {
									mDynamicList = new ArrayList<DynamicItem>();
								}
							} else {
								// A batch for a family the user has left is not shown; a fresh
								// local read of the current family replaces the list instead.
								loadDataFromLocal(getLocalMaxDynamicGid() + 1, false, true);
								return;
							}

							// Ten or more items keeps the footer able to load more; fewer marks no
							// more.
							if (list != null && list.size() >= 10) {
								mDynamicListView.onFooterRefreshComplete(true);
							} else {
								mDynamicListView.onFooterRefreshComplete(false);
							}
							// Server items go on top, ahead of what is already shown, so 3 new
							// items above 20 old ones gives 23 rows.
							mDynamicList.addAll(0, list);
							if (msg.arg1 == 1) {
								mDynamicListView.setSelection(0);
								mDynamicListView.setItemChecked(0, true);
							}

							mDynamicListAdapter.notifyDataSetChanged();
						}
					} else {
						mDynamicListView.onFooterRefreshComplete(false);
					}
				}
			} catch (Exception e) {
				FBLog.e(e);
			}

		}

		/**
		 * Local pages are appended at the bottom. arg1 of 1 clears the list first and scrolls to
		 * the top; arg1 of 0 appends a footer page.
		 */
		private void handleLoadDynamicsFromLocalDb(Message msg) {
			try {
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					List<DynamicItem> list = (List<DynamicItem>) msg.obj;
					if (list != null && list.size() > 0) {
						// A read for a family the user has left since is dropped.
						if (mIsSnapOut == false && mChosedFamily != null && mChosedFamily.getFamilyId().equals(list.get(0).getmFamilyId())) {
							if (mDynamicList == null) {
								mDynamicList = new ArrayList<DynamicItem>();
							} else if (msg.arg1 == 1) {
								mDynamicList.clear();
							}
							// A page of at least ONE_PAGE_SIZE items keeps the footer active; a
							// shorter page ends it, as does an empty or null list below.
							if (list.size() >= FBDataBase.ONE_PAGE_SIZE) {
								mDynamicListView.onFooterRefreshComplete(true);
							} else {
								mDynamicListView.onFooterRefreshComplete(false);
							}
							mDynamicList.addAll(list);
							if (msg.arg1 == 1) {
								mDynamicListView.setSelection(0);
								mDynamicListView.setItemChecked(0, true);
							}
							mDynamicListAdapter.notifyDataSetChanged();
						}
					} else {
						mDynamicListView.onFooterRefreshComplete(false);
					}
				} else {
					mDynamicListView.onFooterRefreshComplete(false);
				}
			} catch (Exception e) {
				FBLog.e(e);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_LOAD_DYNAMICS_FROM_SERVER:
				handleLoadDynamicsFromServer(msg);
				break;
			case HANDLE_LOAD_DYNAMICS_FROM_LOCALDB:
				handleLoadDynamicsFromLocalDb(msg);
				break;
			case HANDLE_START_REFRESH_ANIMATION:
				startFreshViewRotate();
				break;
			case HANDLE_STOP_REFRESH_ANIMATION:
				stopFreshViewRotate();
				break;
			default:
				break;
			}
			// The base Handler's handleMessage still runs after each case.
			super.handleMessage(msg);
		}
	}

	private class DynamicListAdapter extends BaseAdapter {
		/**
		 * Used by Html.fromHtml for image tags in content: the source string names an asset
		 * drawable, drawn at 40 by 40 pixels.
		 */
		private ImageGetter mImageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String id) {
				Drawable d = mResManager.getDrawableFromAssets(id);
				d.setBounds(0, 0, 40, 40);
				return d;
			}
		};

		@Override
		public int getCount() {
			return mDynamicList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDynamicList.get(position);
		}

		@Override
		public long getItemId(int id) {
			// The position doubles as the id.
			return id;
		}

		class Holder {
			ImageView photoIv;
			TextView contentTv;
			ImageView headIv;
			TextView timeTv;
			ImageView typeIv;
			TextView publishNameTv;
		}

		/**
		 * Only a non-empty existing file is decoded; otherwise the view just loses its click
		 * handler and keeps what it shows. The owner is read now, before decoding, so a rebind
		 * during the decode is caught.
		 */
		private void setBitmap(final ImageView imageView, final File pic) {
			if (pic != null && pic.exists() && pic.length() > 0) {
				final String owner = mImgviewToUrlKeyMap.get(imageView.hashCode());
				IEvent event = new IEvent() {
					@Override
					public void process() {
						// The bitmap is decoded on the event processor, then set on the main
						// thread through mHandler, unless the view was rebound to another item.
						final Bitmap bmp = mResManager.getBitmapByFile3(pic, 2, LayoutSettings.getInstance(mMainScreen).mScreenWidth * 0.75f);
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								if (owner == null || owner.equals(mImgviewToUrlKeyMap.get(imageView.hashCode())) == false) {
									return;
								}
								imageView.setImageBitmap(bmp);
								imageView.invalidate();
							}
						});
					}
				};
				mEventProcessor.addEvent(event);
				// Tapping the image asks the system to open the file with an app that views
				// images.
				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(pic), "image/*");
						mMainScreen.startActivity(intent);
					}
				});
			} else {
				imageView.setOnClickListener(null);
			}
		}

		/**
		 * Downloads the file for urlKey through the facade, deduplicated by urlKey in mEvents, so
		 * only the first request for a pending key is sent. dynamicId is the owner value the view
		 * must still carry when the download ends.
		 */
		private void downloadPic(final String urlKey, final ImageView imageView, final String dynamicId) {
			final String eventKey = urlKey;
			Event event = new Event(eventKey) {

				@Override
				public void process() {
					IBooleanCallBack callBack = new IBooleanCallBack.Stub() {

						@Override
						public void onPostExecute(boolean bRet) throws RemoteException {
							if (mEvents.contains(eventKey)) {
								mEvents.remove(eventKey);
							}
							if (bRet && mHandler != null) {
								// only show the picture if the view still belongs to the same item
								if (dynamicId.equals(mImgviewToUrlKeyMap.get(imageView.hashCode()))) {
									// The local path comes from the url key, the same path
									// fillData checks before deciding to download.
									String filePath = AppSettings.getInstance().getPicFilePathByUrlKey(urlKey);
									File pic = new File(filePath);
									setBitmap(imageView, pic);
								}
							}
						}
					};
					IAwsEvent awsEvent = new IAwsEvent.Stub() {
						@Override
						public void onExecute(IAmazonClientManager amazonClientManager) throws RemoteException {
							amazonClientManager.downloadFile(urlKey, callBack);
						}
					};
					try {
						mMainScreen.getFacade().addAwsEvent(awsEvent);
					} catch (RemoteException e) {
						mEvents.remove(eventKey);
						e.printStackTrace();
					}
				}
			};
			addEvent(event, eventKey);
		}

		/**
		 * Uses the avatar file on disk when it exists and is non-empty, else downloads it. The
		 * avatar key serves as both the url key and the owner value.
		 */
		private void setHeadIv(String avatarFileKey, ImageView imageView) {
			if (UtilFuncs.isStrNullOrEmpty(avatarFileKey) == false) {
				String avatarPath = AppKeys.genAvatarFilePath(avatarFileKey);
				File avatar = new File(avatarPath);
				if (avatar != null && avatar.exists() && avatar.length() > 0) {
					setBitmap(imageView, avatar);
				} else {
					downloadPic(avatarFileKey, imageView, avatarFileKey);
				}
			}
		}

		/**
		 * Resets a reused row before binding: it hides the photo, drops old click handlers, frees
		 * the photo view's old bitmap and shows default images. It then claims each image view in
		 * mImgviewToUrlKeyMap before any async load starts.
		 */
		private void fillData(final DynamicItem dItem, Holder holder) {
			if (dItem == null || holder == null) {
				return;
			}
			holder.photoIv.setVisibility(View.GONE);
			holder.photoIv.setOnClickListener(null);
			holder.headIv.setOnClickListener(null);
			try {
				Drawable d = holder.photoIv.getDrawable();
				if (d != null && d instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) d;
					if (bd != null && bd.getBitmap() != null && bd.getBitmap().isRecycled() == false) {
						// The old bitmap is freed since the view is about to show a default image;
						// a later load sets a new one.
						mResManager.recycleBitmap(bd.getBitmap());
					}
				}
			} catch (Exception e) {
				FBLog.e(e);
			}
			String avatarFileKey = dItem.getmAvatarUrl();
			holder.headIv.setImageResource(R.drawable.default_avatar);
			// the head view now shows this avatar; its download callback and decode check this
			mImgviewToUrlKeyMap.put(holder.headIv.hashCode(), avatarFileKey);
			if (UtilFuncs.isStrNullOrEmpty(avatarFileKey) == false) {
				setHeadIv(avatarFileKey, holder.headIv);
			}
			holder.photoIv.setImageResource(R.drawable.defaut_photo);
			holder.contentTv.setText("");
			// Only type_photo rows show a photo; any other type shows the text-type icon instead.
			if (dItem.getDynamicType().equals("type_photo")) {
				holder.photoIv.setVisibility(View.VISIBLE);
				holder.typeIv.setImageBitmap(null);
				holder.typeIv.setVisibility(View.GONE);
				// Looks first at the item's own large-picture path, then at the path derived from
				// its url key; a missing or empty file counts as absent.
				String filePath = dItem.getLargePicFilePath();
				FBLog.d(isLog, LOGTAG, "fillData::filePath=" + filePath);
				File pic = null;
				if (UtilFuncs.isStrNullOrEmpty(filePath) == false) {
					pic = new File(filePath);
					if (pic.exists() && pic.length() != 0) {
						FBLog.d(isLog, LOGTAG, "fillData::本地有该图片,filePath=" + filePath);
					} else {
						pic = null;
					}
				}
				String urlKey = dItem.getLargePicUrl();
				if (pic == null) {
					filePath = AppSettings.getInstance().getPicFilePathByUrlKey(urlKey);
					pic = new File(filePath);
					if (pic.exists() == false || pic.length() == 0) {
						pic = null;
					}
				}
				mImgviewToUrlKeyMap.put(holder.photoIv.hashCode(), dItem.getDynamicId());
				// Downloads only when no file exists and there is a key to fetch. Otherwise
				// setBitmap decodes the file, or with null just clears the click handler.
				if (pic == null && UtilFuncs.isStrNullOrEmpty(urlKey) == false) {
					downloadPic(urlKey, holder.photoIv, dItem.getDynamicId());
				} else {
					setBitmap(holder.photoIv, pic);
				}
			} else {
				holder.typeIv.setImageBitmap(mResManager.getBitmapByResId(R.drawable.home_type_text));
				holder.typeIv.setVisibility(View.VISIBLE);
			}
			String content = dItem.getContent();
			// Without content, the publisher name is still shown, followed by the upload string
			// from resources.
			if (UtilFuncs.isStrNullOrEmpty(content) == false) {
				holder.publishNameTv.setText("" + dItem.getmPublishName() + ":");
				setTextView(holder.contentTv, content);
			} else {
				holder.publishNameTv.setText("" + dItem.getmPublishName() + ":");
				holder.contentTv.setText(UtilFuncs.getStrFromRes(R.string.upload, mMainScreen));
			}
			long time = dItem.getUpdateTime();
			// Elapsed seconds since the update, so an update 90,000 ms ago gives 90.
			String toNow = UtilFuncs.computeFromNowStr(mMainScreen, (new Date().getTime() - time) / 1000);
			holder.timeTv.setText(toNow);
		}

		private void setTextView(TextView textView, String text) {
			if (UtilFuncs.isStrNullOrEmpty(text) == false && textView != null) {
				// Plain text unless it holds both brackets; then it goes through
				// UtilFuncs.convertToHtml and is rendered with mImageGetter for any images.
				if (text.contains("[") == false || text.contains("]") == false) {
					textView.setText(text);
				} else {
					textView.setText(Html.fromHtml(UtilFuncs.convertToHtml(text), mImageGetter, null));
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			Holder holder = null;
			// View holder: child views are looked up once on inflate and cached in the tag, then
			// reused when the list recycles a row.
			if (convertView == null) {
				convertView = LayoutInflater.from(mMainScreen).inflate(R.layout.home_dynamic_list_item, null);
				holder = new Holder();
				holder.headIv = (ImageView) convertView.findViewById(R.id.dynamic_item_head_iv);
				holder.contentTv = (TextView) convertView.findViewById(R.id.dynamic_item_text_content);
				holder.photoIv = (ImageView) convertView.findViewById(R.id.dynamic_item_photo_iv);
				holder.timeTv = (TextView) convertView.findViewById(R.id.dynamic_item_time_tv);
				holder.typeIv = (ImageView) convertView.findViewById(R.id.dynamic_item_type_iv);
				holder.publishNameTv = (TextView) convertView.findViewById(R.id.dynamic_item_publishname_tv);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			try {
				final DynamicItem dItem = mDynamicList.get(position);
				if (dItem != null) {
					fillData(dItem, holder);
				}
				// The listener is set on every bind, so a reused row opens the item it now shows.
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent intent = new Intent();
						intent.setClass(mMainScreen, DynamicDetailActivity.class);
						intent.putExtra("dynamic_item", dItem);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mMainScreen.startActivity(intent);
					}
				});
			} catch (Exception e) {
				FBLog.e(e);
			}
			return convertView;
		}

	}

	private class ChoseFamilyAdapter extends BaseAdapter {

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

		class Holder {
			TextView familyNameTv;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mMainScreen).inflate(R.layout.home_chosefamily_listview_item, null);
				holder = new Holder();
				holder.familyNameTv = (TextView) convertView.findViewById(R.id.home_chosefamily_listview_item_family_name);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			try {
				final FamilyItem item = mFamilyItems.get(position);
				if (item != null) {
					holder.familyNameTv.setText(item.getFamilyName());
					convertView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View view) {
							// Choosing another family switches to it, reloads the list and renames
							// the title; choosing the current one only closes the popup.
							if (mChosedFamily == null || mChosedFamily.getFamilyId().equals(item.getFamilyId()) == false) {
								mChosedFamily = item;
								onFamilyIdChanged();
								setHomeTitleFamilyName();
							}
							dismissChoseFamilyWindow();
						}
					});
				}
			} catch (Exception e) {
				FBLog.e(e);
			}
			return convertView;
		}

	}

}
