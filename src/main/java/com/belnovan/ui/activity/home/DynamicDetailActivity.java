/*
 * Shows one dynamic post, passed in as a parcelable extra, with its text, optional photo, poster
 * avatar and age in a list header, and a paged list of its comments below, and lets the user post
 * a new comment. onCreate binds the views, adds the header and footer, and creates the adapter,
 * processor and shared maps. Loading waits for CommentsServiceConnection, which stores mFacade and
 * then reads the first local page and fills the header. Comment pages come from the local database
 * through mHandler into mCommentList. When the local pages run out, pages of 10 are fetched from
 * the server, stored locally, and the list is re-read from the database. mEvents and
 * mImgViewToCommentIdMap are shared with callbacks that may run off the main thread; mEvents stops
 * duplicate requests, and the map lets late image loads see that a view has moved on.
 */
package com.belnovan.ui.activity.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.belnovan.event.ICommentListCallBack;
import com.belnovan.event.IDBEvent;
import com.belnovan.event.IEvent;
import com.belnovan.service.IBBFacade;
import com.belnovan.service.aws.IAmazonClientManager;
import com.belnovan.ui.activity.FBActivity;
import com.belnovan.ui.expression.Expression;
import com.belnovan.ui.expression.ExpressionGroup;
import com.belnovan.util.FBLog;
import com.belnovan.util.GidUtil;
import com.belnovan.util.ResourceManager;
import com.belnovan.util.UtilFunc;
import com.belnovan.util.UtilFuncs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态详情页面
 */
public class DynamicDetailActivity extends FBActivity
{

    /**
     * Key under which the launching intent's extras carry the DynamicItem parcelable that onCreate
     * reads into mDynamicItem.
     */
    public static final String DYNAMIC_ITEM_KEY = "dynamic_item";

    /**
     * Passed to FBLog.d together with LOGTAG, so it decides whether this class's debug lines are
     * written.
     */
    private final boolean     isLog        = true;

    private final String      LOGTAG       = "[DynamicDetailActivity]";

    /**
     * Message code for DynamicDetailHandler: obj holds a List of Comment, and arg1 set to 1
     * replaces the shown list instead of appending to it.
     */
    final private int HANDLE_ADD_COMMENTS                 = 1001;

    /**
     * Message code whose obj is a single Comment, which the handler inserts at index 0, the newest
     * position.
     */
    final private int HANDLE_ADD_ONE_COMMENT              = 1002;

    final private int HANDLE_UPDATE_PHOTO_IV              = 1003;

    /**
     * initHeadViews builds and attaches the post header only while this is false.
     */
    private boolean mIsOnlyShowComment = false;
    
    /**
     * Queue that takes the bitmap decode work from setBitmap and the download start work from
     * downloadPic through addEvent.
     */
    private EventProcessor  mProcessor;

    /**
     * Keys of requests in flight. Each loader adds its key before it queues work and skips the
     * call if the key is already there, and its callback removes the key again.
     */
    private List<String>      mEvents;

    /**
     * The post shown here; it stays null when the extra is missing, and then fillData logs an
     * error while the loaders return early.
     */
    private DynamicItem     mDynamicItem;

    private ViewGroup         mExpressionPanel;

    private TextView mHeadViewContentTextTv;

    private ImageView        mHeadViewImageIv;

    private ImageView         mHeadViewAvatarIv;

    private ViewGroup              mHeadViewGroup;

    private TextView          mHeadViewTimeTv;

    /**
     * Backing list for CommentListAdapter. loadServerComments treats index 0 as the newest
     * comment, and loadLocalComments treats the last index as the oldest.
     */
    private List<Comment>     mCommentList;

    private CommentListAdapter  mCommentListAdapter;

    private ViewGroup           mFooterViewGroup;

    private ProgressBar mFooterProgressBar;

    /**
     * Sent by the server read when it starts, so the refresh icon spins until
     * HANDLE_STOP_REFRESH_ANIMATION arrives from its callback.
     */
    final private int HANDLE_START_REFRESH_ANIMATION     = 1201;

    final private int HANDLE_STOP_REFRESH_ANIMATION      = 1202;

    private View              mBackBtn;
    private View              mSendBtn;
    private View              mExpressionSwapBtn;

    private EditText        mInputEt;

    private ImageView  mExpressionIv;

    /**
     * Refresh button: a click starts a server read, and the icon rotates while that read is
     * pending.
     */
    private ImageView         mRefreshView;

    private ExpressionGroup  mExpressionGroup;

    /**
     * Records which panel is up. onExpressionClick uses it to pick the direction of the switch,
     * and hideExpressPanel does nothing while it is false.
     */
    private boolean mIsExpressionShown = false;

    private ListView mCommentListView;

    private ResourceManager mResourceManager;

    /**
     * Bound to the main looper, so messages and posted runnables from background callbacks change
     * views on the UI thread.
     */
    private Handler mHandler = new DynamicDetailHandler(
            Looper.getMainLooper());

    /**
     * Makes the first local read and fillData run once, even if the service connects more than
     * once.
     */
    private boolean mHasFillData = false;
    
    private Animation       mRotateAnim;

    /**
     * Starts true so the first empty local read falls through to the server. Afterwards it is true
     * only while the last server page came back full.
     */
    private boolean mIsServerHasMore = true;
    
    /**
     * True when the last local page held a full FBDataBase.ONE_PAGE_SIZE rows, so the footer may
     * load another local page.
     */
    private boolean mIsLocalHasMore = false;

    /**
     * Blocks repeated footer clicks while a load-more is running; the handler clears it when
     * HANDLE_ADD_COMMENTS arrives.
     */
    private boolean         mIsFooterPbVisible = false;

    /**
     * Maps an ImageView's hashCode to the id it should display now: a comment id for rows, the
     * post id for the header photo, and the avatar key for the header avatar. Finished loads
     * compare against it before they touch the view.
     */
    private Map<Integer, String>   mImgViewToCommentIdMap;
    
    private LocalData                  mLocalData;

    /**
     * Loads no data itself. It reads the post, binds the views and builds the header, footer and
     * fields, while data loading waits for the service connection. An exception is logged, and the
     * activity stays open with whatever was set up before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_list);
        try
        {
            Bundle b = this.getIntent().getExtras();
            if (b != null)
            {
                if (b.containsKey(DYNAMIC_ITEM_KEY))
                {
                    mDynamicItem = (DynamicItem) b
                            .getParcelable(DYNAMIC_ITEM_KEY);
                }
            }
            initView();
            initHeadViews();
        } catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Turns expression codes found in comment HTML into asset drawables, each given fixed bounds
     * of 40 by 40 pixels.
     */
    private Html.ImageGetter mImageGetter = new Html.ImageGetter()
    {

        @Override
        public Drawable getDrawable (String source)
        {
            Drawable d = mResourceManager.getDrawableFromAssets(source);
            d.setBounds(0, 0, 40, 40);
            return d;
        }
    };

    /**
     * Null or empty text leaves the view as it was. Text containing both "[" and "]" is converted
     * by UtilFuncs.convertToHtml and parsed with mImageGetter so codes show as images. For
     * example, "hi [x]" takes the HTML path, while "hi" or "a]b" without "[" is set as plain text.
     */
    private void setTextView (TextView textView, String text)
    {
        if (UtilFuncs.isStrNullOrEmpty(text))
        {
            return;
        }
        if (null != textView)
        {
            if (text.contains("[") && text.contains("]"))
            {
                textView.setText(Html.fromHtml(
                        UtilFuncs.convertToHtml(text), mImageGetter,
                        null));
            } else
            {
                textView.setText(text);
            }
        }
    }

    /**
     * Decodes a cached picture on mProcessor and applies it on the main thread. A missing or empty
     * file is skipped, and so is a view that has been given a different id in the meantime.
     */
    private void setBitmap (final ImageView imageView, final File pic)
    {
        if (!pic.exists() || pic.length() <= 0)
        {
            return;
        }
        // The id that the view shows now; a recycled row that shows another by the time the
        // picture is decoded keeps its own.
        final String owner = mImgViewToCommentIdMap.get(imageView.hashCode());
        IEvent event = new IEvent()
        {
            @Override
            public void process ()
            {
                // The decode is scaled against 0.8 of the screen width taken from LayoutSettings.
                final Bitmap bmp = mResourceManager.getBitmapByFile3(pic, 2,
                        LayoutSettings.getInstance(DynamicDetailActivity.this).mScreenWidth * 0.8f);
                
                // Tapping the image then opens the file with ACTION_VIEW and the generic image
                // MIME type in any app that handles it.
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick (View v)
                    {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        String type = "image/*";
                        /* 設置intent的file與MimeType */
                        intent.setDataAndType(Uri.fromFile(pic), type);
                        startActivity(intent);
                    }
                });
                mHandler.post(new Runnable()
                {
                    public void run ()
                    {
                        // A null owner means nobody claimed the view, so the bitmap is applied
                        // unconditionally. Otherwise, if the view now maps to another id, for
                        // example a row recycled from comment A to comment B, A's bitmap is
                        // dropped.
                        if (owner != null && !owner.equals(mImgViewToCommentIdMap.get(imageView.hashCode())))
                        {
                            return;
                        }
                        imageView.setImageBitmap(bmp);
                        imageView.invalidate();
                    }
                });
            }
        };
        mProcessor.addEvent(event);
    }

    /**
     * Shows the avatar at once when its file exists and is non-empty. Otherwise it records the key
     * as the view's owner before downloading, so the finished download passes the ownership check
     * in downloadPic.
     */
    private void setAvatar (String urlKey,
            ImageView imageView)
    {
        String avatarPath = AppKeys.genAvatarFilePath(urlKey);
        File avatar = new File(avatarPath);
        if (avatar.exists() && avatar.length() > 0)
        {
            setBitmap(imageView, avatar);
        } else
        {
            mImgViewToCommentIdMap.put(imageView.hashCode(), urlKey);
            downloadPic(urlKey, imageView, urlKey);
        }
    }


    /**
     * Fills the header from mDynamicItem. It needs the header views from initHeadViews, and it
     * runs from onServiceConnected because a missing picture is downloaded through mFacade.
     */
    private void fillData ()
    {

        if (mDynamicItem == null)
        {
            FBLog.e(new Exception("mDynamicItem is null！"));
            return;
        }

        try
        {
            // 填充内容
            setTextView(mHeadViewContentTextTv, mDynamicItem.getContent());

            // A photo post first tries its own large-picture path, then the cache path derived
            // from the URL key, and only then downloads. Every other type hides the photo view.
            if (mDynamicItem.getDynamicType().equals("type_photo"))
            {
                String filePath = mDynamicItem.getLargePicFilePath();
                File pic = null;
                if (!UtilFuncs.isStrNullOrEmpty(filePath)){
                    pic = new File(filePath);
                    
                    // A path that names a missing or zero-length file is treated the same as no
                    // path, so the cache lookup takes over.
                    if (!pic.exists() || pic.length() == 0)
                    {
                        pic = null;
                    }
                }

                final String urlKey = mDynamicItem.getLargePicUrl();
                if (pic == null)
                {
                    filePath = AppSettings.getInstance().getPicFilePathByUrlKey(urlKey);
                    pic = new File(filePath);
                    if (pic.exists() && pic.length() != 0)
                    {
                        setBitmap(mHeadViewImageIv, pic);
                    }else{
                        // The post id is recorded as the owner before the download, matching the
                        // commentId that downloadPic later checks.
                        mImgViewToCommentIdMap.put(mHeadViewImageIv.hashCode(), mDynamicItem.getDynamicId());
                        downloadPic(urlKey, mHeadViewImageIv, mDynamicItem.getDynamicId());
                    }
                } else
                {
                    setBitmap(mHeadViewImageIv, pic);
                }
            }else {
                mHeadViewImageIv.setVisibility(View.GONE);
            }

            String avatarKey = mDynamicItem.getmAvatarUrl();
            if (!UtilFuncs.isStrNullOrEmpty(avatarKey)){
                setAvatar(avatarKey,
                        mHeadViewAvatarIv);
            }

            // 内容更新时间
            Date now = new Date();
            // The age is worked out in milliseconds and then turned into seconds. For example, now
            // 1,000,000 ms and an update time of 940,000 ms give 60 seconds for computeFromNowStr.
            long nowMillis = now.getTime();
            long updateMillis = mDynamicItem.getUpdateTime();

            long gap = (nowMillis - updateMillis) / 1000;

            String gapStr = UtilFuncs.computeFromNowStr(this, gap);

            mHeadViewTimeTv.setText(gapStr);
        } catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Adapter over mCommentList. The header and footer are added to the ListView itself, so the
     * positions it sees are plain comment indexes.
     */
    private class CommentListAdapter extends BaseAdapter {
        @Override
        public int getCount ()
        {
            return mCommentList != null ? mCommentList.size() : 0;
        }

        @Override
        public Object getItem (int position)
        {
            return mCommentList != null ? mCommentList.get(position) : null;
        }

        @Override
        public long getItemId (int position)
        {
            return position;
        }

        @Override
        public View getView (int position, View convertView,
                ViewGroup parentView)
        {
            // The holder is created and tagged only when a row view is first inflated, and
            // recycled rows reuse it through getTag. An out-of-range position or a null comment
            // returns the row unchanged.
            Holder holder = null;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(
                        DynamicDetailActivity.this).inflate(
                                R.layout.comment_list_item, null);
                holder = new Holder();
                holder.avatarIv = (ImageView) convertView
                        .findViewById(R.id.comment_list_item_head_iv);
                holder.contentTextView = (TextView) convertView
                        .findViewById(R.id.comment_list_item_text_tv);
                holder.timeTextView = (TextView) convertView
                        .findViewById(R.id.comment_list_item_time_tv);

                convertView.setTag(holder);
            } else
            {
                holder = (Holder) convertView.getTag();
            }

            try
            {
                if (position < 0 || position >= mCommentList.size())
                {
                    return convertView;
                } else
                {
                    Comment comment = mCommentList.get(position);
                    if (comment == null)
                    {
                        return convertView;
                    }
                    fillCommentView(comment, holder);
                }
            } catch (Exception e)
            {
                FBLog.e(e);
            }
            return convertView;
        }

        class Holder
        {
            TextView contentTextView;

            TextView timeTextView;

            ImageView avatarIv;
        }

        /**
         * Fills a row with "nickname:content", the age and the avatar. The avatar is reset to the
         * default and its owner recorded before a cached file is shown or a download is started.
         */
        private void fillCommentView (Comment comment, Holder holder)
        {
            if (comment == null || holder == null)
            {
                return;
            }
            // 评论内容
            String text = comment.getContent();

            setTextView(holder.contentTextView, comment.getPublicNickName() + ":" + text);

            // 评论更新时间
            Date now = new Date();
            // Both times are cut to whole seconds before the subtraction. For example, now 10,999
            // ms and update 9,001 ms give 10 − 9 = 1 second.
            long nowSeconds = now.getTime() / 1000;
            long updateSeconds = comment.getUpdateTime() / 1000;

            long gap = nowSeconds - updateSeconds;

            String gapStr = UtilFuncs.computeFromNowStr(
                    DynamicDetailActivity.this, gap);

            holder.timeTextView.setText(gapStr);

            // A recycled row would otherwise keep the previous comment's avatar until the new load
            // finishes.
            holder.avatarIv.setImageResource(R.drawable.default_avatar);
            // Record which comment this recycled avatar view now shows before any load starts, so
            // that a pending load for an earlier comment can tell the view is no longer its own.
            mImgViewToCommentIdMap.put(holder.avatarIv.hashCode(), comment.getCommentId());

            String urlKey = comment.getmAvatarFileKey();
            if (UtilFuncs.isStrNullOrEmpty(urlKey))
            {
                return;
            }

            String filePath = AppSettings.getInstance()
                    .getPicFilePathByUrlKey(urlKey);
            File pic = new File(filePath);
            if (!pic.exists() || pic.length() == 0)
            {
                pic = null;
            }
            // A non-empty cached file is decoded directly. Otherwise the file is downloaded, with
            // the comment id as the owner the download must still match.
            if (pic != null && pic.length() > 0)
            {
                setBitmap(holder.avatarIv, pic);
            } else
            {
                // 如果没有没有资源就去亚马逊上下载
                downloadPic(urlKey, holder.avatarIv, comment.getCommentId());
            }
        }
    }

    /**
     * Queues one database event that inserts every comment in the list and reports a single
     * combined result through callBack. While an insert is pending, a further call queues nothing,
     * and its callback is never run.
     */
    private void insertToLocalDb(final List<Comment> list, final IBooleanCallBack callBack) {
        
        IDBEvent dbEvent = new IDBEvent.Stub()
        {
            @Override
            public void onExecute (IDBFacade dbFacade)
                    throws RemoteException {
                boolean bret = true;
                if (list != null && list.size() > 0)
                {
                    for (Comment comment : list) {
                        // The results are ANDed, so one failed insert makes the total false. For
                        // example, true, false, true gives false.
                        bret &= dbFacade.insertComment(comment);
                    }
                }
                // The key is cleared and the callback is run for an empty list too, so that
                // later inserts are not dropped.
                mEvents.remove("insertToLocalDb");
                callBack.onPostExecute(bret);
            }
            
        };
        
        if (!mEvents.contains("insertToLocalDb")){
            mEvents.add("insertToLocalDb");
            try {
                mFacade.addDBEvent(dbEvent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    // 从服务器加载消息
    private void loadServerComments() {
        if (mDynamicItem == null)
        {
            return;
        }
        
        final String eventKey = "loadServerComments" + mDynamicItem.getDynamicId();
        ICommentListCallBack callback = new ICommentListCallBack.Stub()
        {
            @Override
            public void onPostExecute (List<Comment> commentList)
                    throws RemoteException {
                mEvents.remove(eventKey);
                mHandler.sendEmptyMessage(HANDLE_STOP_REFRESH_ANIMATION);
                
                if (commentList != null)
                {
                    // A full page of 10 means the server may hold more, while 7 means it is
                    // exhausted and the footer stops asking it.
                    if (commentList.size() >= 10){
                        mIsServerHasMore = true;
                    }else {
                        mIsServerHasMore = false;
                    }
                    
                    IBooleanCallBack bCallBack = new IBooleanCallBack.Stub()
                    {
                        @Override
                        public void onPostExecute (boolean bRet)
                                throws RemoteException {
                            if (!bRet)
                            {
                                FBLog.d(isLog, LOGTAG, "从服务器下载评论插入数据库是出错！");
                            }else{
                                loadLocalComments(true);
                            }
                        }
                    };
                    insertToLocalDb(commentList, bCallBack);
                }else {
                    // A null result ends server paging and hides the footer on the main thread.
                    mIsServerHasMore = false;
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            mFooterViewGroup.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        
        IAwsEvent awsEvent = new IAwsEvent.Stub()
        {
            @Override
            public void onExecute (IAmazonClientManager amazonClientManager)
                    throws RemoteException {
                
                // The start id is 0 when the list is empty or the newest comment's id is not
                // numeric, because the parse failure is swallowed.
                long startId = 0;
                if (mCommentList != null && mCommentList.size() > 0)
                {
                    try {
                        startId = Long.parseLong(mCommentList.get(0).getCommentId());
                    } catch (Exception e ){}
                }
                
                mHandler.sendEmptyMessage(HANDLE_START_REFRESH_ANIMATION);
                
                amazonClientManager.readComments(mDynamicItem.getDynamicId(), startId, 10, callback);
            }
        };
        
        if (!mEvents.contains(eventKey))
        {
            mEvents.add(eventKey);
            try {
                mFacade.addAwsEvent(awsEvent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads one page of this post's comments from the database. needReset makes the handler
     * replace the list instead of appending to it. An empty page falls through to the server while
     * it may have more; otherwise the footer is hidden.
     */
    private void loadLocalComments (final boolean needReset){
        ICommentListCallBack callBack = new ICommentListCallBack.Stub()
        {
            @Override
            public void onPostExecute (List<Comment> commentList)
                    throws RemoteException {
                
                mEvents.remove("loadLocalComments");
                
                if (commentList != null && commentList.size() > 0)
                {
                    // Obtained from mHandler, so sendToTarget delivers it to DynamicDetailHandler
                    // on the main thread.
                    Message msg = mHandler.obtainMessage();
                    msg.what = HANDLE_ADD_COMMENTS;
                    msg.obj = commentList;
                    if (needReset)
                        msg.arg1 = 1;
                    else
                    {
                        msg.arg1 = 0;
                    }
                    // A page of exactly ONE_PAGE_SIZE rows may have more behind it, and a shorter
                    // page ends local paging.
                    if (commentList.size() >= FBDataBase.ONE_PAGE_SIZE){
                        mIsLocalHasMore = true;
                    }else {
                        mIsLocalHasMore = false;
                    }
                            
                    msg.sendToTarget();
                }else {
                    mIsLocalHasMore = false;
                    // This closes the loop: the server result is inserted, and insertToLocalDb's
                    // callback calls loadLocalComments(true) again.
                    if (mIsServerHasMore){
                        loadServerComments();
                    }else {
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run ()
                            {
                                mFooterViewGroup.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        };
        
        IDBEvent dbEvent = new IDBEvent.Stub()
        {
            @Override
            public void onExecute (IDBFacade dbFacade)
                    throws RemoteException {
                if (mDynamicItem != null)
                {
                    // A reset reads from now; a next page reads on from just before the oldest
                    // comment shown.
                    long startTime = needReset || mCommentList.isEmpty() ? new Date().getTime()
                            : mCommentList.get(mCommentList.size() - 1).getUpdateTime() - 1;
                    dbFacade.readComments(startTime, mDynamicItem.getDynamicId(), callBack);
                }
            }
        };
        
        try {
            if (!mEvents.contains("loadLocalComments")){
                mEvents.add("loadLocalComments");
                mFacade.addDBEvent(dbEvent);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the header unless mIsOnlyShowComment is set, and always builds the footer, with both
     * the footer and its spinner hidden at first. It ends with initFieldS, which calls setAdapter,
     * so the header and footer are added first as older ListView versions require.
     */
    private void initHeadViews ()
    {
        
        if (!mIsOnlyShowComment)
        {
            // 头部View
            mHeadViewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
                    R.layout.comment_list_head, null);
            // 头像
            mHeadViewAvatarIv = (ImageView) mHeadViewGroup
                    .findViewById(R.id.comment_list_head_iv);
            // 文字内容
            mHeadViewContentTextTv = (TextView) mHeadViewGroup
                    .findViewById(R.id.comment_list_head_desc_tv);
            // 图片内容
            mHeadViewImageIv = (ImageView) mHeadViewGroup
                    .findViewById(R.id.comment_list_head_photo_iv);
            // 发布时间
            mHeadViewTimeTv = (TextView) mHeadViewGroup
                    .findViewById(R.id.comment_list_head_time_tv);

            if (mCommentListView != null)
            {
                mCommentListView.addHeaderView(mHeadViewGroup);
            }
        }
        
        // 尾部View
        mFooterViewGroup = (ViewGroup) LayoutInflater.from(this).inflate(
                R.layout.comment_list_foot, null);
        
        // 当前状态
        mFooterProgressBar = (ProgressBar) mFooterViewGroup
                .findViewById(R.id.comment_list_foot_pb);
        mFooterProgressBar.setVisibility(View.GONE);

        if (mCommentListView != null)
        {
            mCommentListView.addFooterView(mFooterViewGroup);
        }

        // 初始化尾部的显示
        mFooterViewGroup.setOnClickListener(mClickListener);
        mFooterViewGroup.setVisibility(View.GONE);

        initFieldS();
    }

    /**
     * Creates the service connection, the expression panel and its insert callback, the comment
     * list and adapter, the resource manager, the processor and the synchronized shared
     * collections. All of these must exist before the service connects and loading begins.
     */
    private void initFieldS ()
    {
        mServiceConn = new CommentsServiceConnection();
        
        Expression.IExpCallBack iCallBack = new Expression.IExpCallBack()
        {

            @Override
            public void onItemClicked (String expCode)
            {
                try
                {
                    int index = mInputEt.getSelectionStart();
                    Editable edit = mInputEt.getEditableText();
                    // No cursor (-1) or a cursor at the end appends the code; any other position
                    // inserts it. For example, "abc" with the cursor at 1 becomes "a" + code +
                    // "bc".
                    if (index < 0 || index >= edit.length())
                    {
                        edit.append(expCode);
                    } else
                    {
                        edit.insert(index, expCode);
                    }
                } catch (Exception e)
                {
                    FBLog.e(e);
                }
            }

        };

        mExpressionGroup = new ExpressionGroup(this,mExpressionPanel,iCallBack);
        // 评论列表
        mCommentList = new ArrayList<Comment>();

        mCommentListAdapter = new CommentListAdapter();
        mCommentListView.setAdapter(mCommentListAdapter);
        
        mResourceManager = new ResourceManager(getResources());

        mLocalData = new LocalData(this);
        
        mProcessor = new EventProcessor(getClass().getName());
        
        // Binder threads add and remove keys as well as the main thread.
        mEvents = Collections.synchronizedList(new ArrayList<String>());
        
        mImgViewToCommentIdMap = Collections.synchronizedMap(new HashMap<Integer, String>());
    }

    /**
     * Shared click handler. The footer is matched first by comparing its id at run time, because
     * it is not one of the fixed ids in the switch.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick (View v)
        {
            try
            {
                if (mFooterViewGroup != null&&v.getId() == mFooterViewGroup.getId())
                {
                    onFooterClick();
                    return;
                }
                switch (v.getId())
                {
                case R.id.comment_list_bar_back_iv:
                    DynamicDetailActivity.this.finish();
                break;
                case R.id.comment_list_refresh_iv:
                    onClickRefreshView();
                break;
                case R.id.comment_list_expression_btn:
                    onExpressionClick();
                break;
                case R.id.comment_list_SendBtn:
                    onClickSend();
                break;

                default:
                break;
                }
            } catch (Exception e)
            {
                FBLog.e(e);
            }

        }
    };

    /**
     * Shows the footer spinner and asks the server first while it may have more, otherwise the
     * next local page. Clicks are ignored until HANDLE_ADD_COMMENTS clears the flag.
     */
    private void onFooterClick(){
        if (!mIsFooterPbVisible){
            mIsFooterPbVisible = true;
            mFooterProgressBar.setVisibility(View.VISIBLE);
            if (mIsServerHasMore)
            {
                loadServerComments();
            }
            else if (mIsLocalHasMore){
                loadLocalComments(false);
            }
        }
    }
    
    private void onClickRefreshView ()
    {
        loadServerComments();
    }

    /**
     * The rotation animation is loaded on first use and reused afterwards.
     */
    private void startFreshViewRotate ()
    {
        if (mRotateAnim == null)
            mRotateAnim = AnimationUtils.loadAnimation(this,
                    R.anim.rotate);
        mRefreshView.startAnimation(mRotateAnim);
    }

    private void stopFreshViewRotate ()
    {
        if (mRefreshView.getAnimation() != null)
        {
            mRefreshView.clearAnimation();
        }
    }

    /**
     * Builds a comment from the input and the user's settings and uploads it through the AWS
     * queue. The input is cleared before the upload, so a failure shows a toast but the text is
     * gone. Success closes the activity.
     */
    private void onClickSend() {

        if (mDynamicItem == null) {
            return;
        }

        String text = mInputEt.getEditableText().toString();
        if (UtilFuncs.isStrNullOrEmpty(text)) {
            String tips = UtilFuncs.getStrFromResource(this, R.string.dynamic_detail_comment_is_empty);
            UtilFunc.getInstance().showToastTip(this, tips);
            return;
        }

        final Comment comment = new Comment();

        // The comment id is generated from the post id, and it is also the id later used as the
        // row's image owner.
        comment.setCommentId(GidUtil.genCommentGid(mDynamicItem.getDynamicId()));
        
        comment.setmAvatarFileKey(AppSettings.getInstance().getMyAvatarFileKey());
        comment.setContent(text);
        comment.setUpdateTime(new Date().getTime());
        comment.setPostId(AppSettings.getInstance().getUserName());
        comment.setDynamicId(mDynamicItem.getDynamicId());
        comment.setPublicNickName(AppSettings.getInstance().getNickName());

        mInputEt.setText("");
        final IBooleanCallBack callBack = new IBooleanCallBack.Stub() {
            @Override
            public void onPostExecute(boolean bRet) throws RemoteException {
                if (bRet) {

                    UtilFunc.getInstance().showToastTip(DynamicDetailActivity.this,
                            R.string.home_add_share_success);
                    finish();

                } else {
                    UtilFunc.getInstance().showToastTip(DynamicDetailActivity.this,
                            R.string.home_add_share_failed);
                }
            }
        };

        IAwsEvent awsEvent = new IAwsEvent.Stub() {
            @Override
            public void onExecute(IAmazonClientManager amazonClientManager) throws RemoteException {
                amazonClientManager.putComment(comment, callBack,
                        mDynamicItem.getmFamilyId());
            }
        };

        try {
            mFacade.addAwsEvent(awsEvent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A press on the input closes the expression panel and raises the keyboard. It returns false
     * so the EditText still handles the touch, for example to place the cursor.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch (View v, MotionEvent event)
        {
            if (v.getId() == mInputEt.getId()
                    && event.getAction() == MotionEvent.ACTION_DOWN)
            {
                hideExpressPanel();
                showInputMethod(v);
            }
            return false;
        }
    };

 
    /**
     * Looks up the views in comment_list and attaches the shared listeners. It must run before
     * initHeadViews, which adds the header and footer to mCommentListView.
     */
    private void initView ()
    {

        // 动态返回按钮
        mBackBtn = findViewById(R.id.comment_list_bar_back_iv);

        // 表情切换按钮
        mExpressionSwapBtn = findViewById(R.id.comment_list_expression_btn);

        mExpressionIv = (ImageView) findViewById(R.id.comment_list_expression_iv);

        mCommentListView = (ListView) findViewById(R.id.comment_list_content_lv);

        mExpressionPanel = (ViewGroup) findViewById(R.id.comment_list_expression_panel);

        mInputEt = (EditText) findViewById(R.id.comment_list_input_et);

        mSendBtn = findViewById(R.id.comment_list_SendBtn);

        mInputEt.setOnTouchListener(mOnTouchListener);

        mBackBtn.setOnClickListener(mClickListener);
        mSendBtn.setOnClickListener(mClickListener);
        mExpressionSwapBtn.setOnClickListener(mClickListener);

        mRefreshView = (ImageView) findViewById(R.id.comment_list_refresh_iv);
        mRefreshView.setOnClickListener(mClickListener);
    }

    /**
     * Switches between the keyboard and the expression panel. Going back to the keyboard focuses
     * the input first, so showSoftInput has a focused view.
     */
    private void onExpressionClick()
    {

        try
        {
            if (!mIsExpressionShown)
            {
                hideInputMethod();
                showExpressPanel();
            } else
            {
                mInputEt.requestFocus();
                hideExpressPanel();
                // 弹出软键盘
                showInputMethod(mInputEt);
            }
        } catch (Exception e)
        {
            FBLog.e(e);
        }

    }

    private void showInputMethod (View v)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hides the keyboard for whichever view has focus; with no focused view it does nothing.
     */
    private void hideInputMethod ()
    {
        try
        {
            // 隐藏软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusView = getCurrentFocus();
            if (focusView != null)
            {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Hides the panel only while it is shown, and puts back the expression icon.
     */
    private void hideExpressPanel ()
    {
        if (mIsExpressionShown)
        {
            mExpressionGroup.hide();
            mExpressionIv
            .setImageResource(R.drawable.home_new_share_expression);
            mIsExpressionShown = false;
        }

    }

    /**
     * The icon changes to a keyboard, so the next tap on the same button switches back to typing.
     */
    private void showExpressPanel ()
    {
        mExpressionIv
        .setImageResource(R.drawable.home_new_share_keyboard);

        mExpressionGroup.show();
        mIsExpressionShown = true;
    }

    @Override
    protected void onPause ()
    {
        super.onPause();
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
    }

    @Override
    protected void onStart ()
    {
        super.onStart();
    }

    @Override
    protected void onStop ()
    {
        super.onStop();
    }

    /**
     * Empties the comment list and releases the bitmaps held by mResourceManager.
     */
    @Override
    protected void onDestroy ()
    {
        super.onDestroy();

        if (mCommentList != null && mCommentList.size() > 0)
        {
            mCommentList.clear();
        }
        
        if (mResourceManager != null){
            mResourceManager.recycleAll();
        }
        if (mHandler != null){
            mHandler.sendMessage(new Message());
        }
    }

    /**
     * Runs on the main looper and applies the results that background callbacks hand over as
     * messages.
     */
    private class DynamicDetailHandler extends Handler
    {
        DynamicDetailHandler(Looper looper)
        {
            super(looper);
        }

        public void handleMessage (Message msg)
        {
            List<Comment> list = null;
            if (msg != null)
            {
                switch (msg.what)
                {
                case HANDLE_START_REFRESH_ANIMATION:
                    startFreshViewRotate();
                break;
                case HANDLE_STOP_REFRESH_ANIMATION:
                    stopFreshViewRotate();
                break;
                case HANDLE_ADD_COMMENTS:
                    // Clearing the flag allows the next footer click. The footer stays visible
                    // while either source may have more.
                    mIsFooterPbVisible = false;
                    // 加载完消息后，隐藏掉“加载更多”
                    if (!mIsLocalHasMore && !mIsServerHasMore)
                    {
                        mFooterViewGroup.setVisibility(View.GONE);
                    } else
                    {
                        mFooterViewGroup.setVisibility(View.VISIBLE);
                    }
                    mFooterProgressBar.setVisibility(View.GONE);
                    if (msg.obj != null)
                    {
                        list = (List<Comment>) msg.obj;
                    }
                    
                    if (list != null && list.size() > 0)
                    {
                        // arg1 of 1 comes from a reset read and replaces the list, while 0 appends
                        // the next page after the oldest shown comment.
                        if (msg.arg1 == 1&&mCommentList.size() > 0){
                            mCommentList.clear();
                        }
                        mCommentList.addAll(list);
                        mCommentListAdapter.notifyDataSetChanged();
                    }
                break;
                /**
                 * 处理添加一条评论
                 */
                case HANDLE_ADD_ONE_COMMENT:
                    Comment comment = (Comment) msg.obj;
                    if (comment != null)
                    {
                        mCommentList.add(0, comment);
                    }
                    break;
                }
            }
        }
    };

    /**
     * On its first connection it stores the facade, then starts the first local read and fills the
     * header. Both steps need mFacade, and mHasFillData keeps them from repeating.
     */
    class CommentsServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder)
        {
            mFacade = IBBFacade.Stub.asInterface(binder);

            if (!mHasFillData)
            {
                loadLocalComments(true);
                
                fillData();
                
                mHasFillData = true;
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
        }
    }

    /**
     * Starts a download of urlKey through the AWS queue. The request is keyed by urlKey, so a key
     * already in flight is not requested again. When the download succeeds and the view still
     * belongs to commentId, the cached file is shown through setBitmap.
     */
    private void downloadPic (final String urlKey,
            final ImageView imageView, final String commentId)
    {
        final String eventKey = urlKey;
        Event event = new Event(eventKey)
        {
            @Override
            public void process ()
            {
                IBooleanCallBack callBack = new IBooleanCallBack.Stub()
                {
                    @Override
                    public void onPostExecute (boolean bRet)
                            throws RemoteException {
                        
                        // The key is removed whatever the result, so a failed download can be
                        // requested again later.
                        if (mEvents.contains(eventKey))
                        {
                            mEvents.remove(eventKey);
                        }
                        if (bRet)
                        {
                            // If the view now belongs to another comment, the finished file is not
                            // applied. It stays in the cache for the next lookup.
                            if (commentId.equals(mImgViewToCommentIdMap.get(imageView.hashCode())))
                            {
                                String filePath = AppSettings.getInstance()
                                        .getPicFilePathByUrlKey(urlKey);
                                File pic = new File(filePath);
                                setBitmap(imageView, pic);
                            }
                        }
                    }
                };
                
                IAwsEvent awsEvent = new IAwsEvent.Stub()
                {
                    @Override
                    public void onExecute (IAmazonClientManager amazonClientManager)
                            throws RemoteException {
                        amazonClientManager.downloadFile(urlKey, callBack);
                    }
                };
                
                try
                {
                    mFacade.addAwsEvent(awsEvent);
                } catch (RemoteException e)
                {
                    e.printStackTrace();
                }

            }
        };
        if (!mEvents.contains(eventKey))
        {
            mEvents.add(eventKey);
            mProcessor.addEvent(event);
        }
    }
}
