/*
 * Shows a scrollable list of dynamic items fetched from a remote service in pages of ten. Each
 * load is wrapped in an event queued on the main screen. Its remote callback posts messages to a
 * handler on the main looper, which merges the results into the shared list and updates the
 * adapter, the footer paging and the refresh spin. The adapter binds each row and loads the avatar
 * and photo from local files or downloads them. A map from image-view hash code to an owner key
 * lets a recycled row drop late results meant for an earlier item, and string keys in a
 * synchronized list stop the same request from being queued twice.
 */
package com.belnovan.ui.activity.guangchang;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovan.R;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LayoutSettings;
import com.belnovan.config.LocalData;
import com.belnovan.data.IDBFacade;
import com.belnovan.event.Event;
import com.belnovan.event.IAwsEvent;
import com.belnovan.event.IBooleanCallBack;
import com.belnovan.event.IDBEvent;
import com.belnovan.event.IDynamicItemListCallBack;
import com.belnovan.event.IEvent;
import com.belnovan.service.aws.IAmazonClientManager;
import com.belnovan.ui.IOnRefreshListener;
import com.belnovan.ui.IPage;
import com.belnovan.ui.WorkSpace;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.ui.activity.home.DynamicDetailActivity;
import com.belnovan.ui.activity.home.DynamicItem;
import com.belnovan.ui.activity.home.DynamicListView;
import com.belnovan.util.AwsEventUtil;
import com.belnovan.util.FBLog;
import com.belnovan.util.ResourceManager;
import com.belnovan.util.UtilFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuangChang implements IPage{
	/**
	 * Passed with LOGTAG to each FBLog.d call in this class, so the debug lines here are always
	 * requested.
	 */
	private final boolean isLog = true;
	private final String LOGTAG = "[GuangChang]";
	
	/**
	 * Root layout that every findViewById call in this class searches.
	 */
	private WorkSpace mGuangChangSpace;
	/** 从服务器获取数据*/
	private final int HANDLE_LOAD_DYNAMICS_FROM_SERVER = 1101;
	/** 从本地数据库获取数据*/
	private final int HANDLE_LOAD_DYNAMICS_FROM_LOCALDB = 1102;
	/** 开始 刷新按钮 的运动*/
	private final int HANDLE_START_REFRESH_ANIMATION = 1201;
	/** 停止 刷新按钮 的运动*/
	private final int HANDLE_STOP_REFRESH_ANIMATION = 1202;
	private MainScreen mMainScreen;
	private LocalData mLocalData;
	private ResourceManager mResManager;
	/**
	 * Keys of requests in flight: "loadDataFromServer" for list loads, or the S3 url key for a
	 * download. A key is checked before its event is queued and removed in its callback or on
	 * RemoteException. The list is synchronized because the AIDL callbacks run on binder threads.
	 */
	private List<String> mEvents;
	private AwsEventUtil mEventUtil;
	/**
	 * Bound to the main looper. destroy() sets it to null, and callbacks check for null so they
	 * stop touching the page afterwards.
	 */
	private Handler mHandler;
	private boolean mIsLoadedDataFromDb = false;
	/**
	 * True between clearOnSnapOut and the next initOnSnapIn; local-database results that arrive in
	 * that window are ignored.
	 */
	private boolean mIsSnapOut = false;
	
	private ImageView mMenuBtn;
	private ImageView mAddBtn;
	/** 顶部bar  标题TextView**/
	private TextView mHomeTitleBarFamilyTv;
	/** 顶部bar  刷新按钮**/
	private View mRefreshView;
	/**
	 * Loaded on first use in startFreshViewRotate and reused after that.
	 */
	private Animation mRotateAnim;
	/** 点击事件监听*/
	private OnClickListener mOnClickListener;
	/**
	 * Backing list of the adapter; getCount and getItem read it directly.
	 */
	private List<DynamicItem> mDynamicList;
	private DynamicListView mDynamicListView;
	private DynamicListAdapter mDynamicListAdapter;
	/** 存储动态列表里的 photoIv 的 hashcode < == > 动态 的 Dynamicid*/
	private Map<Integer, String> mImgviewToUrlKeyMap;
	
	/**
	 * @param guangChangSpace 广场布局
	 * @param mainActivity mainActivity
	 */
	public GuangChang(WorkSpace guangChangSpace, MainScreen mainActivity){
		this.mGuangChangSpace = guangChangSpace;
		this.mMainScreen = mainActivity;
		// Remote callbacks arrive off the main thread, so they post here and every view change
		// then runs on the UI thread.
		this.mHandler = new GuangChangHandler(Looper.getMainLooper());
		// Must run before initUI, which attaches mOnClickListener to the buttons; in the other
		// order both buttons would get a null listener.
		initOnClickListener();
		initUI();
		initDynamicListView();
		initFiled();
	}
	
	private void initFiled(){
		mLocalData = mMainScreen.getLocalData();
		// Read and written both from binder callback threads and from the main thread.
		mEvents = Collections.synchronizedList(new ArrayList<String>());
		mResManager = new ResourceManager(mMainScreen.getResources());
		mEventUtil = new AwsEventUtil();
		mImgviewToUrlKeyMap = new HashMap<Integer, String>();
	}
	
	private void initDynamicListView(){
		mDynamicListView = (DynamicListView)this.mGuangChangSpace.findViewById(R.id.guangchang_dongtai_lv);
		mDynamicList = new ArrayList<DynamicItem>();
		mDynamicListAdapter = new DynamicListAdapter();
		mDynamicListView.setAdapter(mDynamicListAdapter);
		// mFootRefreshListener is a field initializer, so it is already set when the constructor
		// body reaches this line.
		mDynamicListView.setShowFooterView(true, this.mFootRefreshListener);
		// The footer starts hidden; onFooterRefreshComplete calls from the handler manage it after
		// results arrive.
		mDynamicListView.getFootView().setVisibility(View.GONE);
	}
	
	/**
	 * An empty dynamicId asks for the first page, and the last item's id asks for the page after
	 * it. needReset clears the list before the results are appended. Ten items are requested each
	 * time. Nothing happens unless an account is configured.
	 */
	private void loadDataFromServer(final String dynamicId, final boolean needReset){
		try{
			if(AppSettings.getInstance().isConfigAccount()){
				Event event = new Event("loadDataFromServer") {
					@Override
					public void process() {
						final IDynamicItemListCallBack callBack = new IDynamicItemListCallBack.Stub() {
							@Override
							public void onPostExecute(List<DynamicItem> dynamicList)
									throws RemoteException {
								// Freeing the key here lets the next refresh or footer pull queue
								// a new load.
								if(mEvents.contains("loadDataFromServer"))
									mEvents.remove("loadDataFromServer");
								if(mMainScreen == null || mHandler == null)
									return;
								mEventUtil.completeHttpEvent(mMainScreen.getFacade());
								mEventUtil.removeEvent("loadDataFromServer");
								// A null or empty result changes nothing in the list, but ends the
								// footer's paging, and the refresh animation is still stopped below.
								if(dynamicList != null && dynamicList.size() > 0){
									Message msg = mHandler.obtainMessage();
									msg.what = HANDLE_LOAD_DYNAMICS_FROM_SERVER;
									msg.obj = dynamicList;
									// arg1 carries the reset flag to the handler: 1 clears the
									// list before appending, 0 appends to it.
									if(needReset)
										msg.arg1 = 1;
									else
										msg.arg1 = 0;
									msg.sendToTarget();
								}else{
									// This message has a null obj, so the handler only ends footer
									// paging with false.
									mHandler.sendEmptyMessage(HANDLE_LOAD_DYNAMICS_FROM_SERVER);
								}
								mHandler.sendEmptyMessage(HANDLE_STOP_REFRESH_ANIMATION);
							}
						};
						IAwsEvent awsEvent = new IAwsEvent.Stub() {
							@Override
							public void onExecute(
									IAmazonClientManager amazonClientManager) throws RemoteException {
								if(mHandler == null)
									return;
								// The spin starts when the remote call actually runs, not when the
								// event is queued.
								mHandler.sendEmptyMessage(HANDLE_START_REFRESH_ANIMATION);
								//读取服务器数据
								amazonClientManager.readGuangChangDynamicItems(dynamicId, 10, callBack);
							}
						};
						try {
							mEventUtil.addEvent("loadDataFromServer", mMainScreen.getFacade(), awsEvent,true);
						} catch (RemoteException e) {
							// Removing the key on failure lets a later tap try again instead of
							// staying blocked.
							mEvents.remove("loadDataFromServer");
							e.printStackTrace();
						}
					}
				};
				// A second tap while a load is pending builds the event but drops it, so only one
				// list load is in flight at a time.
				if(!this.mEvents.contains("loadDataFromServer")){
					this.mEvents.add("loadDataFromServer");
					this.mMainScreen.addEvent(event);
				}
			}
		}catch(Exception e){
			FBLog.e(e);
		}
	}
	
	private void initUI(){
		try{
			mMenuBtn = (ImageView)mGuangChangSpace.findViewById(R.id.home_titlebar_menu);
			mAddBtn = (ImageView)mGuangChangSpace.findViewById(R.id.home_titlebar_add_share);
			// the frame holds the share image and its word; the square has no share action
			((View)mAddBtn.getParent()).setVisibility(View.GONE);
			mMenuBtn.setOnClickListener(mOnClickListener);
			mHomeTitleBarFamilyTv = (TextView)mGuangChangSpace.findViewById(R.id.home_titlebar_tv);
			// The shared title bar is relabelled with this page's string.
			mHomeTitleBarFamilyTv.setText(UtilFuncs.getStrFromRes(R.string.guangchang, mMainScreen));
			mRefreshView = this.mGuangChangSpace.findViewById(R.id.dynamic_head_view_refresh);
			mRefreshView.setOnClickListener(mOnClickListener);
		}catch(Exception e){
			FBLog.e(e);
		}
	}
	
	/**
	 * Uses the rotate animation resource; it loads once and restarts on each call.
	 */
	private void startFreshViewRotate(){
		if(mRotateAnim == null)
			mRotateAnim = AnimationUtils.loadAnimation(mMainScreen, R.anim.rotate);
		mRefreshView.startAnimation(mRotateAnim);
	}
	
	private void stopFreshViewRotate(){
		// clearAnimation runs only when an animation is attached, so an early stop message is
		// harmless.
		if(mRefreshView.getAnimation() != null){
			mRefreshView.clearAnimation();
		}
	}
	
	private void initOnClickListener(){
		if(mOnClickListener == null){
			mOnClickListener = new OnClickListener(){
				@Override
				public void onClick(View v) {
					switch(v.getId()){
					case R.id.dynamic_head_view_refresh:
						// Refresh reloads the first page and replaces the current list.
						loadDataFromServer("",true);
						break;
					case R.id.home_titlebar_menu:
						onClickMenu();
						break;
					}
				}
			};
		}
	}
	
	private void onClickMenu(){
		// Hands control back to the main screen, identifying this page by its GUANGCHANG index.
		this.mMainScreen.snapOutOfWorkSpace(MainScreen.Index.GUANGCHANG);
	}
	
	@Override
	public void initOnSnapIn() {
		// Each snap-in reloads the first page with a reset, so the list never keeps items from an
		// earlier visit.
		loadDataFromServer("", true);
		mIsSnapOut = false;
	}
	
	@Override
	public void clearOnSnapOut() {
		this.mDynamicList.clear();
		// Notifying right after clearing keeps the ListView's item count in step with the now
		// empty list.
		this.mDynamicListAdapter.notifyDataSetChanged();
		mIsSnapOut = true;
	}
	
	@Override
	public void onResume() {
		
	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void destroy() {
		this.mDynamicList.clear();
		this.mDynamicList = null;
		this.mEvents.clear();
		// Nulling mMainScreen and mHandler below makes pending remote callbacks return early,
		// because each checks them first.
		this.mResManager.recycleAll();
		this.mMainScreen = null;
		this.mLocalData = null;
		this.mHandler = null;
		this.mGuangChangSpace = null;
		
	}

	public void onServiceConnected() {
		
	}
	
	/** 存储到本地数据库*/
	private void insertToDb(final List<DynamicItem> list){
		// A null or empty list queues no event at all.
		if(list == null || list.size() <= 0)
			return;
		IEvent event = new IEvent(){
			@Override
			public void process() {
				IDBEvent dbEvent = new IDBEvent.Stub() {
					@Override
					public void onExecute(IDBFacade dbFacade) throws RemoteException {
						// Items are inserted one by one, inside the database facade's own
						// callback.
						for(DynamicItem dItem : list){
							dbFacade.insertDynamicItem(dItem);
						}
					}
				};
				try {
					mMainScreen.getFacade().addDBEvent(dbEvent);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		this.mMainScreen.addEvent(event);
	}
	
	private class GuangChangHandler extends Handler{
		GuangChangHandler(Looper looper){
			super(looper);
		}
		
		/**
		 * Example: a reset result of ten items clears the list, appends ten and reports that more
		 * may follow; a result of seven appends seven and reports that paging is done.
		 */
		private void handleLoadDynamicsFromServer(Message msg){
			try{
				if(msg.obj != null){
					List<DynamicItem> list = (List<DynamicItem>)msg.obj;
					if(list != null && list.size() > 0){
						if(mDynamicList == null)
							mDynamicList = new ArrayList<DynamicItem>();
						else if(msg.arg1 == 1)
							mDynamicList.clear();
						mDynamicList.addAll(list);
						// Ten matches the page size requested in loadDataFromServer, so a full
						// page suggests there may be another.
						if(list.size() >= 10)
							mDynamicListView.onFooterRefreshComplete(true);
						else
							mDynamicListView.onFooterRefreshComplete(false);
						mDynamicListAdapter.notifyDataSetChanged();
					}
				}else{
					mDynamicListView.onFooterRefreshComplete(false);
				}
			}catch(Exception e){
				FBLog.e(e);
			}
		}
		
		private void handleLoadDynamicsFromLocalDb(Message msg){
			try{
				if(msg.obj != null){
					List<DynamicItem> list = (List<DynamicItem>)msg.obj;
					// The list is left untouched while the page is snapped out.
					if(list != null && list.size() > 0 && !mIsSnapOut){
						if(mDynamicList == null)
							mDynamicList = new ArrayList<DynamicItem>();
						else if(msg.arg1 == 1)
							mDynamicList.clear();
						mDynamicList.addAll(list);
						mDynamicListAdapter.notifyDataSetChanged();
						// After a reset the list scrolls to the top and the first row is checked.
						if(msg.arg1 == 1){
							mDynamicListView.setSelection(0);
							mDynamicListView.setItemChecked(0, true);
						}
					}
				}
			}catch(Exception e){
				FBLog.e(e);
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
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
			}
			super.handleMessage(msg);
		}
	}
	
	/** ListView底部刷新功能的监听在底部处于释放状态下调用*/
	private IOnRefreshListener mFootRefreshListener = new IOnRefreshListener(){
		@Override
		public void onRefresh() {
			// Paging needs a cursor, so a footer pull on an empty list does nothing. With items
			// whose ids end in "j", the next request starts after "j" and appends without a reset.
			if(mDynamicList != null && mDynamicList.size() > 0){
				//底部释放刷新时，从服务器读取数据，第一个参数是最后一条动态的id，第二个参数为是否重置列表数据
				String dynamicId = "";
				if(mDynamicList != null && mDynamicList.size() > 0){
			    	dynamicId = mDynamicList.get(mDynamicList.size() - 1).getDynamicId();
			    }
				loadDataFromServer(dynamicId, false);
			}
		}
	};
	
	private class DynamicListAdapter extends BaseAdapter{
		private Html.ImageGetter mImageGetter;

		DynamicListAdapter(){
			// Each img source in text converted to HTML is looked up in assets and drawn at 40 by
			// 40 pixels.
			mImageGetter = new Html.ImageGetter() {
				@Override
				public Drawable getDrawable(String source) {
					Drawable d = mResManager.getDrawableFromAssets(source);
					d.setBounds(0, 0, 40, 40);
					return d;
				}
			};
		}
		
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
			// Row position doubles as the item id.
			return id;
		}
		
		/**
		 * Decodes the file inside an event, at 80% of the screen width. The owner key is captured
		 * now and compared again after decoding, so a row rebound meanwhile keeps its new content.
		 * Missing or empty files do nothing.
		 */
		private void setBitmap(final ImageView imageView, final File pic){
			if(pic != null && pic.exists() && pic.length() > 0){
				final String owner = mImgviewToUrlKeyMap.get(imageView.hashCode());
				IEvent event = new IEvent(){
					@Override
					public void process() {
						final Bitmap bmp = mResManager.getBitmapByFile3(pic,2,LayoutSettings.getInstance(mMainScreen).mScreenWidth * 0.8f);
						if(owner != null && owner.equals(mImgviewToUrlKeyMap.get(imageView.hashCode())))
							imageView.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(pic), "image/*");
									mMainScreen.startActivity(intent);
								}
							});
						// The bitmap is applied on the main looper because views must be changed
						// on the UI thread.
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								// the row may have been rebound to another item meanwhile
								if(owner == null || !owner.equals(mImgviewToUrlKeyMap.get(imageView.hashCode())))
									return;
								imageView.setImageBitmap(bmp);
								imageView.invalidate();
							}
						});
					}
				};
				mMainScreen.addEvent(event);
			}
		}
		
		/** 下载图片
		 * @param urlKey 图片在S3上面的Key
		 * @param imageView 显示图片的组件
		 * */
		private void downloadPic(final String urlKey, final ImageView imageView, final String dynamicId){
			// The url key is also the dedup key: a second request for the same key while one is
			// pending is dropped, and only the first image view is updated by this download's
			// callback.
			final String eventKey = urlKey;
			final Event event = new Event(eventKey){
				@Override
				public void process() {
					final IBooleanCallBack callBack = new IBooleanCallBack.Stub() {
						@Override
						public void onPostExecute(boolean bRet) throws RemoteException {
							if(mEvents.contains(eventKey))
								mEvents.remove(eventKey);
							if(mMainScreen == null || mHandler == null)
								return;
							mEventUtil.completeHttpEvent(mMainScreen.getFacade());
							if(bRet){
								// For photos the owner is the dynamic id. For avatars setHeadIv
								// passes the avatar key itself, which fillData also stored for the
								// head view.
								if(dynamicId.equals(mImgviewToUrlKeyMap.get(imageView.hashCode()))){
									// A finished download is found at the cache path derived from
									// the same url key.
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
						mEventUtil.addEvent(urlKey, mMainScreen.getFacade(), awsEvent, false);
					} catch (RemoteException e) {
						mEvents.remove(eventKey);
						e.printStackTrace();
					}
				}
			};
			if(!mEvents.contains(eventKey)){
				mEvents.add(eventKey);
				mMainScreen.addEvent(event);
			}
		}
		
		/** 设置头像*/
		private void setHeadIv(String avatarFileKey, ImageView imageView){
			if(!UtilFuncs.isStrNullOrEmpty(avatarFileKey)){
				String avatarPath = AppKeys.genAvatarFilePath(avatarFileKey);
				File avatar = new File(avatarPath);
				// A missing or zero-length avatar file is downloaded; otherwise it is decoded from
				// disk.
				if(avatar == null || !avatar.exists() || avatar.length() <= 0){
					downloadPic(avatarFileKey, imageView, avatarFileKey);
				}else{
					setBitmap(imageView, avatar);
				}
			}
		}
		
		/**
		 * Rows are recycled, so listeners, the visible photo and the placeholders are reset first,
		 * before any of this item's data is applied.
		 */
		private void fillData(DynamicItem dItem, Holder holder){
			if(dItem == null || holder == null)
				return;
			holder.photoIv.setVisibility(View.GONE);
			holder.photoIv.setOnClickListener(null);
			holder.headIv.setOnClickListener(null);
			try{
				Drawable d = holder.photoIv.getDrawable();
				// The old photo bitmap goes back to the resource manager before the placeholder
				// replaces it.
				if(d != null && d instanceof BitmapDrawable){
					BitmapDrawable bd = (BitmapDrawable) d;
					if(bd != null && bd.getBitmap() != null && !bd.getBitmap().isRecycled()){
						mResManager.recycleBitmap(bd.getBitmap());
					}
				}
			}catch(Exception e){FBLog.e(e);}
			holder.headIv.setImageResource(R.drawable.default_avatar);
			final String avatarFileKey = dItem.getmAvatarUrl();
			// the head view now shows this avatar; its download callback and decode check this
			mImgviewToUrlKeyMap.put(holder.headIv.hashCode(), avatarFileKey);
			if(!UtilFuncs.isStrNullOrEmpty(avatarFileKey)){
				setHeadIv(avatarFileKey, holder.headIv);
			}
			
			holder.photoIv.setImageResource(R.drawable.defaut_photo);
			holder.contentTv.setText("");
			// Photo items show the photo and hide the type icon; all other types show the
			// text-type icon and leave the photo hidden.
			if(dItem.getDynamicType().equals("type_photo")){
				holder.photoIv.setVisibility(View.VISIBLE);
				holder.typeIv.setImageBitmap(null);
				holder.typeIv.setVisibility(View.GONE);
				// Two local sources are tried in order: the item's own file path, then the cache
				// path for its url key. Only when both are missing and the key is non-empty does a
				// download start. With no file and no key, setBitmap gets null and the placeholder
				// stays.
				String filePath = dItem.getLargePicFilePath();
				FBLog.d(isLog, LOGTAG, "fillData::filePath="+filePath);
				File pic = null;
				if(!UtilFuncs.isStrNullOrEmpty(filePath)){
					pic = new File(filePath);
					if(!pic.exists() || pic.length() == 0){
						pic = null;
					}else{
						FBLog.d(isLog, LOGTAG, "fillData::本地有该图片,filePath="+filePath);
					}
				}
				String urlKey = dItem.getLargePicUrl();
				if(pic == null){
					filePath = AppSettings.getInstance().getPicFilePathByUrlKey(urlKey);
					pic = new File(filePath);
					if(!pic.exists() || pic.length() == 0){
						pic = null;
					}else{
						FBLog.d(isLog, LOGTAG, "本地已有该图："+filePath);
					}
				}
				// Stored before the load starts, so the download callback and setBitmap can check
				// this row still shows this item.
				mImgviewToUrlKeyMap.put(holder.photoIv.hashCode(), dItem.getDynamicId());
				if(pic == null && !UtilFuncs.isStrNullOrEmpty(urlKey)){
					downloadPic(urlKey, holder.photoIv, dItem.getDynamicId());
				}else{
					setBitmap(holder.photoIv, pic);
				}
			}else{
				holder.typeIv.setImageBitmap(mResManager.getBitmapByResId(R.drawable.home_type_text));
				holder.typeIv.setVisibility(View.VISIBLE);
			}
			String content = dItem.getContent();
			if(!UtilFuncs.isStrNullOrEmpty(content)){
				// Both branches show the publisher name followed by a colon; empty content shows
				// the upload string instead.
				holder.publishNameTv.setText(dItem.getmPublishName()+":");
				setTextView(holder.contentTv, content);
			}else{
				holder.publishNameTv.setText(dItem.getmPublishName()+":");
				holder.contentTv.setText(UtilFuncs.getStrFromRes(R.string.upload, mMainScreen));
			}
			long time = dItem.getUpdateTime();
			// Age in seconds: with the update time in milliseconds, like Date.getTime, an item
			// 90,000 ms old passes 90.
			String toNow = UtilFuncs.computeFromNowStr(mMainScreen, (new Date().getTime()-time)/1000);
			holder.timeTv.setText(toNow);
		}
		
		private void setTextView(TextView textView, String text){
			if(UtilFuncs.isStrNullOrEmpty(text) || textView == null)
				return;
			// Text with both square brackets goes through convertToHtml and Html.fromHtml, using
			// mImageGetter for images. For example "hi [x]" takes that path and "hi" is set as
			// plain text.
			if(text.contains("[") && text.contains("]")){
				textView.setText(Html.fromHtml(UtilFuncs.convertToHtml(text), mImageGetter, null));
			}else{
				textView.setText(text);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			Holder holder;
			if(convertView == null){
				// Inflated with no parent; the holder is stored in the tag so its child views are
				// found once per new row.
				convertView = LayoutInflater.from(mMainScreen).inflate(R.layout.home_dynamic_list_item, null);
				holder  = new Holder();
				holder.headIv = (ImageView)convertView.findViewById(R.id.dynamic_item_head_iv);
				holder.contentTv = (TextView)convertView.findViewById(R.id.dynamic_item_text_content);
				holder.photoIv = (ImageView)convertView.findViewById(R.id.dynamic_item_photo_iv);
				holder.timeTv = (TextView)convertView.findViewById(R.id.dynamic_item_time_tv);
				holder.typeIv = (ImageView)convertView.findViewById(R.id.dynamic_item_type_iv);
				holder.publishNameTv = (TextView)convertView.findViewById(R.id.dynamic_item_publishname_tv);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			try{
				final DynamicItem dItem = mDynamicList.get(position);//获取具体对象
				if(dItem != null)
					fillData(dItem, holder);
				// The listener is set again on every bind so it captures the current item. It
				// opens the detail screen with FLAG_ACTIVITY_SINGLE_TOP.
				convertView.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(mMainScreen,DynamicDetailActivity.class);
						intent.putExtra("dynamic_item", dItem);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mMainScreen.startActivity(intent);
					}
				});
			}catch(Exception e){
				FBLog.e(e);
			}
			return convertView;
		}
		/**
		 * Caches one row's child views, which getView fills in when it inflates that row.
		 */
		class Holder{
			/** 对应 dynamic_item_head_iv */
			ImageView headIv;
			/** 对应 dynamic_item_text_content */
			TextView contentTv;
			/** 对应 dynamic_item_photo_iv */
			ImageView photoIv;
			/** 对应 dynamic_item_time_tv */
			TextView timeTv;
			TextView publishNameTv;
			ImageView typeIv;
		}
	}
}
