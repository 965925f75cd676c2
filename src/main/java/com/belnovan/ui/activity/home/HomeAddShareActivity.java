/*
 * Lets the user write a post from text, an optional picture and a public flag, then hands it off
 * for saving. Taps on the screen's views go through one shared click listener. Picking or taking a
 * picture queues an EventProcessor event, which writes a reduced copy to mTempPicPath and posts
 * the bitmap to a main-looper handler that shows the thumbnail. On commit, genDynamicItem builds
 * the item, and the account setting decides whether it is queued for the local database, queued as
 * an AWS put, or has its picture uploaded before the put. While a commit is in progress, mEvents
 * holds the "commitEvent" key so that repeated taps do nothing.
 */
package com.belnovan.ui.activity.home;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovan.R;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.data.IDBFacade;
import com.belnovan.event.EventProcessor;
import com.belnovan.event.IAwsEvent;
import com.belnovan.event.IBooleanCallBack;
import com.belnovan.event.IDBEvent;
import com.belnovan.event.IEvent;
import com.belnovan.event.IUploadCallBack;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HomeAddShareActivity extends FBActivity {
    public static final String SHARE_MODE = "share_mode";
    public static final int SHARE_NORMAL = 3100;
    public static final int SHARE_FOR_SAYING = 3101;
    public static final int SHARE_FOR_CAPTURE = 3102;

    private final boolean isLog = true;
    private final String LOGTAG = "[HomeAddShareActivity]";

    private ViewGroup mRootViewGroup;

    private View mTitleBackTv;// 左上角返回按钮
    private TextView mTitleShareTipsTv;// 标题提示

    private View mTitleShareCommitTv;// 右上角提交按钮

    private ViewGroup mBtnAreaVg;

    private View mNewCaptureIv;// 拍照按钮

    private View mNewPictureIv;// 插入图片按钮
    private ImageView mNewExpressionIv;// 插入表情按钮
    private EditText mInputEt;// 输入框
    private ImageView mHeadIv;// 头像
    private ImageView mThumbPicIv;// 图片缩略图

    private CheckBox mIsPublicCb;// 是否公开的标记

    private Map<String, IEvent> mEvents;

    private final int HANDLE_UPDATE_THUMB_PIC_IV = 4001;
    /**
     * True while the expression panel is open. The expression button then shows the keyboard icon,
     * and tapping it swaps back to the keyboard.
     */
    private boolean mIsExpShowed = false;

    private EventProcessor mProcessor;
    private LocalData mLD;
    private ResourceManager mResourceManager;

    /**
     * Path of the picture to attach; the empty string means none has been chosen yet.
     * initTempPicPath fills it once, so capture and album pick both write to the same file and a
     * later picture replaces an earlier one.
     */
    private String mTempPicPath = "";

    /**
     * Read from the "familyId" extra. It stays null when the extra is absent, and is passed as it
     * is to the id generator and to the item.
     */
    private String mFamilyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_new_share);
        try {
            // 获取传递过来的参数
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("familyId")) {
                mFamilyId = bundle.getString("familyId");
            }
            // Each init step catches its own exceptions, so a failure in one still lets the later
            // ones run.
            initTitleBar();
            initMainArea();
            initResource();
        } catch (Exception e) {
            FBLog.e(e);
        }
    }

    private void initResource() {
        try {
            mProcessor = new EventProcessor("HomeAddShareActivity");
            mResourceManager = new ResourceManager(this.getResources());
            // 初始化
            mHandler = new MyHandler(Looper.getMainLooper());

            // 初始化
            mEvents = new HashMap<String, IEvent>();
            mLD = new LocalData(HomeAddShareActivity.this);
        } catch (Exception e) {
            FBLog.e(e);
        }
    }

    private void initMainArea() {
        try {
            mHeadIv = (ImageView) findViewById(R.id.home_new_share_head_iv);

            mNewCaptureIv = findViewById(R.id.home_new_share_capture_tv);
            mNewCaptureIv.setOnClickListener(mClickListener);
            // 插图
            mNewPictureIv = findViewById(R.id.home_new_share_picture_tv);
            mNewPictureIv.setOnClickListener(mClickListener);

            mNewExpressionIv = (ImageView) findViewById(R.id.home_new_share_expression_tv);
            mNewExpressionIv.setOnClickListener(mClickListener);

            mInputEt = (EditText) findViewById(R.id.home_new_share_et);
            // 添加onTouch事件，显示键盘时，隐藏表情框
            mInputEt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (v.getId() == mInputEt.getId()) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // The panel is closed on the press, so it is not left open alongside
                            // the keyboard.
                            hideExpressPanel();
                            showInputMethod(v);
                        }
                    }
                    // Returning false lets the EditText still handle the touch itself, so it takes
                    // focus and places the cursor as usual.
                    return false;
                }
            });
            mInputEt.setVerticalScrollBarEnabled(true);

            initExpPanel();

            mThumbPicIv = (ImageView) findViewById(R.id.new_share_thumb_pic_iv);
            mThumbPicIv.setOnClickListener(mClickListener);

            mBtnAreaVg = (ViewGroup) findViewById(R.id.home_new_share_btn_area);

            mIsPublicCb = (CheckBox) findViewById(R.id.new_share_ispublic);

        } catch (Exception e) {
            FBLog.e(e);
        }
    }

    private void fillAvatarIv() {
    }

    private void hideExpressPanel() {
        // Does nothing when the panel is already closed, so it can be called on every touch of the
        // input box.
        if (mIsExpShowed) {
            mExpressionGroup.hide();
            mNewExpressionIv.setImageResource(R.drawable.home_new_share_expression);
            mIsExpShowed = false;
        }
    }

    private void showExpressPanel() {
        mNewExpressionIv.setImageResource(R.drawable.home_new_share_keyboard);
        mExpressionGroup.show();
        mIsExpShowed = true;
    }

    /**
     * Toggles between the panel and the keyboard: opening the panel first hides the keyboard, and
     * closing it brings the keyboard back on the input box.
     */
    private void onClickExpression() {
        try {
            if (!mIsExpShowed) {
                hideInputMethod();
                showExpressPanel();
            } else {
                hideExpressPanel();
                showInputMethod(mInputEt);
            }
        } catch (Exception e) {
            FBLog.e(e);
        }
    }

    private void showInputMethod(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system may
        // decline it or hide the keyboard again on its own.
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideInputMethod() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // 获取焦点，隐藏输入法的键盘
            View focusView = getCurrentFocus();
            // getCurrentFocus returns null when no view has focus. There is then no window token
            // to hide against, so the step is skipped.
            if (focusView != null) {
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            FBLog.e(e);
        }

    }

    private ExpressionGroup mExpressionGroup;
    private ViewGroup mExpressionPanel;

    private void initExpPanel() {
        try {
            mExpressionPanel = (ViewGroup) findViewById(R.id.new_share_expression_panel);
            Expression.IExpCallBack callBack = new Expression.IExpCallBack() {
                @Override
                public void onItemClicked(String expCode) {
                    try {
                        int index = mInputEt.getSelectionStart();
                        Editable edit = mInputEt.getEditableText();// 获取EditText的文字
                        // getSelectionStart gives -1 when there is no selection. Example: with 5
                        // characters and the cursor at 2, the code is inserted at 2, while a
                        // cursor at -1 or at 5 (the end) appends it.
                        if (index < 0 || index >= edit.length()) {
                            edit.append(expCode);
                        } else {
                            edit.insert(index, expCode);// 光标所在位置插入文字
                        }
                    } catch (Exception e) {
                        FBLog.e(e);
                    }
                }
            };
            mExpressionGroup = new ExpressionGroup(this, mExpressionPanel, callBack);
        } catch (Exception e) {
            FBLog.e(e);
        }
    }

    private void initTitleBar() {
        try {
            // 返回按钮
            mTitleBackTv = findViewById(R.id.home_new_share_back);
            // 标题提示
            mTitleShareTipsTv = (TextView) findViewById(R.id.home_new_share_tip);
            // 提交按钮
            mTitleShareCommitTv = findViewById(R.id.home_new_share_commit);

            mTitleBackTv.setOnClickListener(mClickListener);
            mTitleShareCommitTv.setOnClickListener(mClickListener);
            mRootViewGroup=(ViewGroup)findViewById(R.id.home_new_share_root);

        } catch (Exception e) {
            FBLog.e(e);
        }
    }

    private void onClickBack() {
        finish();
    }

    /**
     * Builds the post from the current screen state, or returns null after a toast when there is
     * neither text nor a usable picture. A picture counts only if its file exists and is over 100
     * bytes, so the empty file that startCaptureImage creates is not treated as a picture when no
     * photo was written into it.
     */
    private DynamicItem genDynamicItem() {
        String inputText = mInputEt.getEditableText().toString();
        boolean textEmpty = UtilFuncs.isStrNullOrEmpty(inputText);
        boolean isPicExist = false;
        if (!UtilFuncs.isStrNullOrEmpty(mTempPicPath)) {
            File pic = new File(mTempPicPath);
            if (pic.exists() && pic.length() > 100) {
                isPicExist = true;
            }
        }

        // 输入框没有内容并且提交的照片没有时，要阻断
        if (textEmpty && !isPicExist) {
            // 发表内容为空
            UtilFunc.getInstance().showToastTip(this, this.getStrFromRes(R.string.home_add_share_empy));
            return null;
        }
        DynamicItem item = new DynamicItem();
        // 获取当前的用户名
        String userId = AppSettings.getInstance().getUserName();
        // Falls back to the user name stored in LocalData when the settings hold none. The result
        // is used as the publisher id and as the key for the avatar lookup.
        if (UtilFuncs.isStrNullOrEmpty(userId)) {
            userId = mLD.getString("userName", "");
        }
        item.setContent(inputText);
        if (mIsPublicCb.isChecked()) {
            item.setIsPublic(DynamicItem.PUBLIC);
        } else {
            item.setIsPublic(DynamicItem.PRIVATE);
        }

        // 若有图片的时候
        if (isPicExist) {
            // onClickCommit checks for this exact string to choose the upload-first path.
            item.setDynamicType("type_photo");
            item.setLargePicFilePath(mTempPicPath);
        } else {
            // 若没有图片的时候
            item.setDynamicType("type_text");
        }
        item.setState(DynamicItem.DSTATE.LOCAL);
        // The id is derived from the family id and the public flag, so setIsPublic must run
        // before this line. Local posts need it too, as the local database keeps one post per id.
        item.setDynamicId(GidUtil.genDynamicGid(this.mFamilyId, item.getIsPulibc()));
        // 若已经配置了帐号
        if (AppSettings.getInstance().isConfigAccount()) {
            item.setPublishId(userId);
            item.setmFamilyId(this.mFamilyId);
            item.setmPublishName(AppSettings.getInstance().getNickName());

        }

        // Attaches the avatar stored for this user, if any; an empty stored value leaves the
        // item's avatar unset.
        String historyAvatar = mLD.getString(AppKeys.genAvatarFileKey(userId), "");
        if (!UtilFuncs.isStrNullOrEmpty(historyAvatar))
            item.setmAvatarUrl(historyAvatar);
        // Milliseconds since the epoch, taken when the item is built.
        item.setUpdateTime((new Date()).getTime());
        return item;
    }

    private String getStrFromRes(int id) {
        return this.getResources().getString(id);
    }

    private void onClickCommit() {
        // Building and dispatch happen inside the event, so genDynamicItem reads the views when
        // the processor runs the event, not at the moment of the tap.
        IEvent event = new IEvent() {

            @Override
            public void process() {
                // A null item means the content was empty and a toast was shown, so nothing is
                // published, and the key is removed so that the next tap can send.
                DynamicItem item = genDynamicItem();
                if (item != null) {
                    // 若已经配置了帐号资料信息，则走Aws的流程
                    if (AppSettings.getInstance().isConfigAccount()) {
                        // 若是带有图片,需要上传图片到s3上
                        if (item.getDynamicType().equals("type_photo")) {
                            uploadPic(item);
                        } else {
                            insertToDynamoDb(item);
                        }
                    } else {
                        insertLocalDb(item);

                    }
                } else {
                    mEvents.remove("commitEvent");
                }
            }
        };
        // While a post is on its way the key stays, so later taps on commit do nothing.
        if (!mEvents.containsKey("commitEvent")) {
            mEvents.put("commitEvent", event);
            mProcessor.addEvent(event);
        }
    }

    /**
     * Queues an insert through the DB facade. The IDBEvent body runs later with the facade it is
     * handed, so only errors from queueing are caught here.
     */
    private void insertLocalDb(final DynamicItem item) {
        // 没有配置AWS信息
        IDBEvent dbEvent = new IDBEvent.Stub() {

            @Override
            public void onExecute(IDBFacade dbFacade) throws RemoteException {
                dbFacade.insertDynamicItem(item);

            }
        };
        try {
            // Without an AWS account, the item is written only through the local DB facade. On a
            // RemoteException the user is told, and the screen stays with its text for another try.
            mFacade.addDBEvent(dbEvent);
        } catch (RemoteException e) {
            e.printStackTrace();
            UtilFunc.getInstance().showToastTip(this, R.string.home_add_share_failed);
            mEvents.remove("commitEvent");
            return;
        }
        // As after an online post, the screen closes once the insert is queued.
        finish();

    }

    /**
     * Queues an AWS event that puts a text-only item. The put's boolean result is only logged.
     */
    private void insertToDynamoDb(final DynamicItem item) {
        try {
            IAwsEvent awsEvent = new IAwsEvent.Stub() {
                @Override
                public void onExecute(IAmazonClientManager amazonClientManager) throws RemoteException {
                    IBooleanCallBack callBack = new IBooleanCallBack.Stub() {

                        @Override
                        public void onPostExecute(boolean bRet) throws RemoteException {
                            FBLog.d(isLog, LOGTAG, "insertToDynamoDb result is " + bRet);

                        }
                    };
                    amazonClientManager.putDynamicItem(item, callBack);
                }
            };
            try {
                mFacade.addAwsEvent(awsEvent);
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed queue is told, and the screen stays with its text for another try.
                UtilFunc.getInstance().showToastTip(this, R.string.home_add_share_failed);
                mEvents.remove("commitEvent");
                return;
            }
            finish();
        } catch (Exception e) {
            FBLog.e(e);
        }
    }

    /**
     * Chains two steps through callbacks: the file is uploaded, the returned URL is stored on the
     * item, and the item is then put with putItemCallBack, whose result sets the item's state and
     * shows a toast. The screen closes as soon as the AWS event starts, before the upload itself.
     */
    private void uploadPic(final DynamicItem item) {
        final String filePath = item.getLargePicFilePath();
        // With no path there is nothing to upload, and the method returns without queueing
        // anything.
        if (UtilFuncs.isStrNullOrEmpty(filePath))
            return;
        File pic = new File(filePath);
        final IBooleanCallBack putItemCallBack = new IBooleanCallBack.Stub() {

            @Override
            public void onPostExecute(boolean bRet) throws RemoteException {
                FBLog.d(isLog, LOGTAG, "insertToDynamoDb result is " + bRet);
                if (bRet) {
                    // State starts as LOCAL in genDynamicItem and becomes UPLOADED only when the put
                    // succeeds.
                    item.setState(DynamicItem.DSTATE.UPLOADED);
                    UtilFunc.getInstance().showToastTip(HomeAddShareActivity.this, R.string.home_add_share_success);
                } else {
                    item.setState(DynamicItem.DSTATE.LOCAL);
                    UtilFunc.getInstance().showToastTip(HomeAddShareActivity.this, R.string.home_add_share_failed);
                }
            }
        };
        if (pic.exists()) {
            IAwsEvent awsEvent = new IAwsEvent.Stub() {
                @Override
                public void onExecute(final IAmazonClientManager amazonClientManager) throws RemoteException {
                    IUploadCallBack callBack = new IUploadCallBack.Stub() {
                        // The last milestone (past 50% or past 90%) shown, so that each shows once.
                        private int mShownMilestone = 0;

                        @Override
                        public void onProgressUpdate(int progress) throws RemoteException {
                            // Example: progress 60 maps to 50 and is shown; 70 also maps to 50 and
                            // is skipped; 95 maps to 90 and is shown; values of 50 or less map to
                            // 0 and are never shown.
                            int milestone = progress > 90 ? 90 : (progress > 50 ? 50 : 0);
                            if (milestone > mShownMilestone) {
                                mShownMilestone = milestone;
                                String pat = UtilFuncs.getStrFromRes(R.string.home_add_share_upload,
                                        HomeAddShareActivity.this);
                                UtilFunc.getInstance().showToastTip(HomeAddShareActivity.this, pat + progress + "%");
                            }
                        }

                        @Override
                        public void onPostExecute(String retUrl) throws RemoteException {
                            // The URL is stored before the put, so the saved item carries the
                            // picture's remote address.
                            item.setLargePicUrl(retUrl);
                            amazonClientManager.putDynamicItem(item, putItemCallBack);

                        }
                    };
                    // The tip is shown and the screen closed first; the upload then reports only
                    // through the callbacks.
                    UtilFunc.getInstance().showToastTip(HomeAddShareActivity.this, R.string.home_add_share_send_tip);
                    HomeAddShareActivity.this.finish();
                    amazonClientManager.uploadFile(filePath, callBack);
                }
            };
            try {
                mFacade.addAwsEvent(awsEvent);
            } catch (RemoteException e) {
                e.printStackTrace();
                UtilFunc.getInstance().showToastTip(this, R.string.home_add_share_failed);
                mEvents.remove("commitEvent");
            }
        }
    }

    private void onClickThumbPicIv() {
        try {
            if (!"".equals(mTempPicPath)) {
                File file = new File(mTempPicPath);
                if (file.exists()) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.fromFile(file), "image/*");
                    this.startActivity(intent);
                }
            }
        } catch (Exception e) {
            FBLog.e(e);
        }
    }


    /**
     * 事件监听的接口.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.home_new_share_back:
                    onClickBack();
                    break;

                case R.id.home_new_share_commit:
                    onClickCommit();
                    break;

                case R.id.home_new_share_capture_tv:
                    startCaptureImage();
                    break;

                case R.id.home_new_share_picture_tv:
                    startChoosePicFromAlbum();
                    break;
                case R.id.home_new_share_expression_tv:
                    onClickExpression();
                    break;

                case R.id.new_share_thumb_pic_iv:
                    onClickThumbPicIv();
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The null checks cover the case where initResource threw before creating these
            // objects.
            if (mProcessor != null)
                mProcessor.destroy();
            if (mResourceManager != null) {
                mResourceManager.recycleAll();
            }
        } catch (Exception e) {
            FBLog.e(e);
        }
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
        fillAvatarIv();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FBLog.d(isLog, LOGTAG, "[onActivityResult][requestCode=" + requestCode + "][resultCode=" + resultCode + "]");
        // Both picture results are dispatched here, and every result is still passed on to the
        // superclass afterwards.
        switch (requestCode) {
            case ADD_SHARE_REQUEST_FOR_CAPTURE:
                onResultFromCapture(requestCode, resultCode, data);
                break;

            case ADD_SHARE_REQUEST_FOR_ALBUM:
                onResultFromChoosePic(requestCode, resultCode, data);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onResultFromChoosePic(final int requestCode, final int resultCode, final Intent data) {

        // Whether a result intent came back decides if the pick is handled; an absent intent
        // leaves the attachment unchanged.
        if (requestCode == ADD_SHARE_REQUEST_FOR_ALBUM && data != null) {
            IEvent event = new IEvent() {

                @Override
                public void process() {
                    ContentResolver resolver = HomeAddShareActivity.this.getContentResolver();
                    Uri uri = data.getData();
                    FBLog.d(isLog, LOGTAG, "[onResultFromChoosePic::Event::process][uri=" + uri.toString() + "]");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    try (InputStream inputStream = resolver.openInputStream(uri)) {
                        // inSampleSize 2 decodes at half the width and half the height, a quarter
                        // of the pixels; for example, 4000x3000 becomes 2000x1500.
                        options.inSampleSize = 2;
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        // The path is set before saving, so the decoded bitmap goes to the shared
                        // attachment file and replaces any earlier picture.
                        initTempPicPath();
                        boolean result = UtilFuncs.saveBitmapToFile(bitmap, mTempPicPath, 100);
                        if (result) {
                            // The same bitmap is sent to the handler, which shows it as the
                            // thumbnail on the main thread.
                            Message msg = mHandler.obtainMessage();
                            msg.what = HANDLE_UPDATE_THUMB_PIC_IV;
                            msg.obj = bitmap;
                            msg.sendToTarget();
                        } else {
                            FBLog.e(new Exception("saveBitmapToFile failed! mTempPicPath=" + mTempPicPath));
                            UtilFunc.getInstance().showToastTip(HomeAddShareActivity.this, R.string.home_add_share_failed);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The picture could not be read: the user is told, and no picture is attached.
                        UtilFunc.getInstance().showToastTip(HomeAddShareActivity.this, R.string.home_add_share_failed);
                    }
                }
            };
            mProcessor.addEvent(event);
        }

    }

    /**
     * Sets the path only while it is empty, so once chosen it stays the same for the life of the
     * screen.
     */
    private void initTempPicPath() {
        if ("".equals(mTempPicPath)) {
            mTempPicPath = AppSettings.getInstance().getLocalPicPath() + "/"
                    + GidUtil.genPicFileName(AppSettings.getInstance().getUserName());
        }
    }

    private static final int ADD_SHARE_REQUEST_FOR_CAPTURE = 3001;
    private static final int ADD_SHARE_REQUEST_FOR_ALBUM = 3002;

    private void onResultFromCapture(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == ADD_SHARE_REQUEST_FOR_CAPTURE && resultCode == RESULT_OK) {
            IEvent captureEvent = new IEvent() {

                @Override
                public void process() {
                    File file = new File(mTempPicPath);
                    if (file.exists()) {
                        long size = file.length();
                        final long base = 1024 * 1024;
                        int sampleSize = 1;
                        // 若是图片大于128K,则按大小计算缩放比例
                        if (size > base / 8) {
                            // The divisor is 128 KB (131072 bytes), and the integer division
                            // floors. Example: a 1 MB file gives 8, sqrt 2.83, cast to 2, plus 1 =
                            // 3; a 200000-byte file gives 1, sqrt 1, plus 1 = 2.
                            sampleSize = (int) Math.sqrt(size / (base / 8)) + 1;
                        }
                        Bitmap bitmap = mResourceManager.getBitmapByFile(file, sampleSize);
                        final int quality = 90;
                        // The scaled bitmap is saved back over the camera's file at the same path,
                        // so the attachment becomes the reduced copy.
                        boolean result = UtilFuncs.saveBitmapToFile(bitmap, mTempPicPath, quality);
                        if (result) {
                            File file1 = new File(mTempPicPath);
                            FBLog.d(isLog, LOGTAG, "源文件大小：" + size / (1024) + "K," + "压缩比：" + sampleSize + ",压缩后大小：" + file1.length() / 1024 + "K");
                            Message msg = mHandler.obtainMessage();
                            msg.what = HANDLE_UPDATE_THUMB_PIC_IV;
                            msg.obj = bitmap;
                            msg.sendToTarget();
                        } else {
                            FBLog.e(new Exception("saveBitmapToFile failed! mTempPicPath=" + mTempPicPath));
                        }
                    }
                }
            };
            mProcessor.addEvent(captureEvent);
        }
    }

    private void startCaptureImage() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            initTempPicPath();
            // Any old file is deleted and an empty one created, so the camera writes to a fresh
            // file at the path that genDynamicItem later checks.
            File photo = new File(mTempPicPath);
            if (photo.exists()) {
                photo.delete();
            }
            photo.createNewFile();

            Uri imageUri = Uri.fromFile(photo);
            // EXTRA_OUTPUT tells the camera app where to write the full-size photo; the capture
            // result then uses only resultCode and reads the photo from this path.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            this.startActivityForResult(intent, ADD_SHARE_REQUEST_FOR_CAPTURE);
        } catch (Exception e) {
            FBLog.e(e);
        }
    }

    private void startChoosePicFromAlbum() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        this.startActivityForResult(intent, ADD_SHARE_REQUEST_FOR_ALBUM);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    class MyHandler extends Handler {

        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Only the thumbnail message is handled, and a null bitmap is ignored, leaving the
            // thumbnail as it was.
            switch (msg.what) {
                case HANDLE_UPDATE_THUMB_PIC_IV:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    if (bitmap != null) {
                        mThumbPicIv.setImageBitmap(bitmap);
                        mThumbPicIv.invalidate();
                        mThumbPicIv.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

}
