/*
 * Lets the signed-in user edit a profile (nickname, email, gender spinner position and avatar) and
 * send it through mFacade's AWS event queue. On start, fillData fills the fields from LocalData
 * under keys built from the user name, and loads the saved avatar in an mProcessor event that
 * posts the bitmap to mHandler. A new avatar comes from the camera or a gallery pick. Either way
 * the picture is written to the one path held in mTempPicPath and shown through
 * HANDLE_UPDATE_THUMB_PIC_IV. On commit, an existing non-empty picture file is uploaded first and
 * the returned URL is put on the User before updateUser sends it; with no such file, updateUser
 * runs at once. Success opens CreateFamily, or just closes the screen when it was opened from
 * settings.
 */
package com.belnovan.ui.activity.Login;

import android.app.Activity;
import android.content.ContentResolver;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.belnovan.R;
import com.belnovan.config.AppKeys;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.event.EventProcessor;
import com.belnovan.event.IAwsEvent;
import com.belnovan.event.IBooleanCallBack;
import com.belnovan.event.IEvent;
import com.belnovan.event.IUploadCallBack;
import com.belnovan.model.user.User;
import com.belnovan.service.aws.IAmazonClientManager;
import com.belnovan.ui.activity.FBActivity;
import com.belnovan.util.FBLog;
import com.belnovan.util.GidUtil;
import com.belnovan.util.ResourceManager;
import com.belnovan.util.UtilFunc;
import com.belnovan.util.UtilFuncs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SettingPersonal extends FBActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult routes each result by them.
     */
    private static final int ADD_SHARE_REQUEST_FOR_CAPTURE = 3001;
    private static final int ADD_SHARE_REQUEST_FOR_ALBUM = 3002;
    /**
     * A Message.what value checked by MyHandler, not a request code.
     */
    private static final int HANDLE_UPDATE_THUMB_PIC_IV = 3003;

    private EditText mNickNameEt, mEmailEt;
    private Spinner mGenderSpinner ;
    private ImageView mTakeAvatar;
    private View mCommitBtn,mIgnoreView;

    /**
     * Photo-source menu, built on the first tap of the avatar and reused after that.
     */
    private PopupWindow mGetPhotoPopupWindow;
    private View mRootView;

    /**
     * Picture to upload on commit. It stays null until initTempPicPath runs before a capture or
     * after an album pick; while it is null, commit sends the profile with no avatar.
     */
    private String mTempPicPath;
    private ResourceManager mResourceManager;
    private EventProcessor mProcessor;

    /**
     * Spinner position of the chosen gender, or -1 when nothing is selected; it is sent unchanged
     * as the User's gender.
     */
    private int mGender = -1;
    /**
     * Extra key under which a caller puts a boolean to mark that the screen was opened from
     * settings.
     */
    public static final String KEY_FROM_SETTING="from_setting";
    private boolean mIsFromSetting = false;
    /**
     * Set once fillData succeeds, so later onStart calls don't overwrite edits made before the
     * activity was stopped.
     */
    private boolean mIsFillData = false;

    /**
     * Applies bitmaps decoded in mProcessor events to the avatar view. It is built on the main
     * looper in initField, so the view is only changed on the main thread.
     */
    class MyHandler extends Handler{
        public MyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_UPDATE_THUMB_PIC_IV:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A null bitmap leaves the current avatar in place.
                    if (bitmap != null) {
                        mTakeAvatar.setImageBitmap(bitmap);
                        mTakeAvatar.invalidate();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    }


    private void initUI(){
        mIgnoreView = findViewById(R.id.setting_personalinfo_ignore);
        mTakeAvatar = (ImageView)findViewById(R.id.setting_personalinfo_avatariv);
        mNickNameEt = (EditText)findViewById(R.id.setting_personal_nicknameet);
        mEmailEt = (EditText)findViewById(R.id.setting_personal_emailet);
        mCommitBtn = findViewById(R.id.setting_personal_commit_tv);
        mRootView = findViewById(R.id.setting_personal_root);

        mCommitBtn.setOnClickListener(mClickListener);
        mTakeAvatar.setOnClickListener(mClickListener);
        mIgnoreView.setOnClickListener(mClickListener);
        mGenderSpinner = (Spinner) findViewById(R.id.setting_personal_spinner_gender);
        // The spinner position is stored directly, so the order of the spinner entries defines the
        // gender values sent to the server.
        mGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                mGender = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mGender = -1;
            }
        });

        //是否是从设置界面过来的
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey(KEY_FROM_SETTING)){
            mIsFromSetting = bundle.getBoolean(KEY_FROM_SETTING);
        }

        // When opened from settings, the skip view is hidden, and a successful commit finishes
        // this screen instead of opening CreateFamily.
        if(mIsFromSetting){
            mIgnoreView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_personalinfo);
        initUI();
        // initField must run before onStart, because fillData uses mResourceManager, mProcessor
        // and mHandler.
        initField();
    }

    private void initField(){
        mResourceManager=new ResourceManager(getResources());
        mProcessor = new EventProcessor("SettingPersonal");
        mHandler=new MyHandler(getMainLooper());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the bitmaps handed out by getBitmapByFile, then stops the event processor so
        // queued decode events don't run against a destroyed activity.
        mResourceManager.recycleAll();
        mProcessor.destroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        fillData();
    }

    private void fillData(){
        if(mIsFillData) return;
        try{
            final LocalData localData = new LocalData(this);
            final String username = AppSettings.getInstance().getUserName();
            IEvent event = new IEvent() {
                @Override
                public void process() {
                    // The stored value is an avatar file name under a per-user key; an empty
                    // default skips loading.
                    String avatar = localData.getString(AppKeys.genAvatarFileKey(username),"");

                    if(!UtilFuncs.isStrNullOrEmpty(avatar)){
                        String filePath = AppKeys.genAvatarFilePath(avatar);
                        final File file = new File(filePath);
                        if(file != null && file.exists() && file.length() > 0){
                            final Bitmap bmp = mResourceManager.getBitmapByFile(file, 2);
                            // The bitmap is decoded inside the event but applied through mHandler
                            // on the main looper.
                            mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mTakeAvatar.setImageBitmap(bmp);
                                mTakeAvatar.invalidate();
                            }
                            });
                        }
                    }
                }
            };
            mProcessor.addEvent(event);


            // Text fields are filled at once on the calling thread; only the avatar goes through
            // the event queue.
            mNickNameEt.setText(localData.getString(AppKeys.genNickNameKey(username), ""));
            mEmailEt.setText(localData.getString(AppKeys.genEmailKey(username),""));

            int gender = localData.getInt(AppKeys.genGenderKey(username), -1);
            // Only stored values 0 and 1 are restored; -1 or anything else leaves the spinner
            // selection untouched.
            if(gender == 0 || gender ==1){
                mGenderSpinner.setSelection(gender);
            }
            // Reached only when nothing above threw; after an exception the flag stays false, so
            // the next onStart tries again.
            mIsFillData = true;
        }catch (Exception e){
            FBLog.e(e);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void onClickTakePhoto(){
        dismissPopupwindow();
        startCaptureImage();
    }

    private void onClickAlbum(){
        dismissPopupwindow();
        startChoosePicFromAlbum();
    }

    private void goToCreateFamily(){
        Intent intent = new Intent();
        intent.setClass(SettingPersonal.this, CreateFamily.class);
        // SINGLE_TOP reuses a CreateFamily already on top of the stack instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        SettingPersonal.this.startActivity(intent);
        // Finished so that Back from CreateFamily does not return to this screen.
        SettingPersonal.this.finish();
    }

    private void updateUser(final User user){
        // The outcome of updateUserInfo arrives here and closes the loading dialog opened below;
        // on failure the screen stays open so the user can retry.
        final IBooleanCallBack callBack = new IBooleanCallBack.Stub() {
            public void onPostExecute(boolean bRet) throws RemoteException {
                dismissLoadingDialog();
                if(bRet){
                    UtilFunc.getInstance().showToastTip(SettingPersonal.this,R.string.commit_success);
                    if(!mIsFromSetting){
                        goToCreateFamily();
                    }else{
                        finish();
                    }
                }else{
                    UtilFunc.getInstance().showToastTip(SettingPersonal.this, R.string.commit_failed);
                }
            }
        };

        IAwsEvent updateUserEvent = new IAwsEvent.Stub() {
            @Override
            public void onExecute(IAmazonClientManager amazonClientManager) throws RemoteException {
                amazonClientManager.updateUserInfo(user, callBack);
            }
        };

        // The dialog opens before queuing; it is closed by the callback, or by the catch below
        // when queuing throws.
        showLoadingDialog();
        try {
            mFacade.addAwsEvent(updateUserEvent);
        } catch (Exception e) {
            // A RemoteException, or mFacade still null before the service connects: nothing is
            // sent, so the dialog goes.
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    private void onClickCommit(){
        final String email = mEmailEt.getEditableText().toString();
        final String nickName =mNickNameEt.getEditableText().toString();
        // Taken from the spinner listener, so it is -1 if nothing was ever selected.
        final int gender = mGender;

        final User  user = new User();
        user.setUserName(AppSettings.getInstance().getUserName());
        user.setEmail(email);
        user.setNickName(nickName);
        user.setGender(gender);

        // The User is built first, but nothing is sent without a configured account.
        if(!AppSettings.getInstance().isConfigAccount()){
            UtilFunc.getInstance().showToastTip(SettingPersonal.this, R.string.setting_invalid_without_account);
            return;
        }

        if(UtilFuncs.isStrNullOrEmpty(mTempPicPath)){
            updateUser(user);
            return;
        }
        final File file = new File(mTempPicPath);


        // A missing or empty picture file (the camera was cancelled) is no avatar: the profile is
        // sent without one.
        if(file == null || !file.exists() || file.length() <= 0){
            updateUser(user);
            return;
        }


        // Upload progress is ignored; only the final result is used.
        final IUploadCallBack uploadCallBack = new IUploadCallBack.Stub() {
            public void onProgressUpdate(int progress) throws RemoteException {

            }

            // An empty URL still sends the profile, just without an avatar path. The dialog closes
            // here because updateUser opens its own.
            public void onPostExecute(String retUrl) throws RemoteException {
                dismissLoadingDialog();
                if(!UtilFuncs.isStrNullOrEmpty(retUrl)){
                    user.setAvatarFilePath(retUrl);
                }
                updateUser(user);
            }
        };


        // Runs with the client manager from mFacade and uploads the file at mTempPicPath, which
        // the capture or pick step has already rewritten.
        IAwsEvent awsEvent = new IAwsEvent.Stub() {
            public void onExecute(IAmazonClientManager amazonClientManager) throws RemoteException {
                amazonClientManager.uploadFile(mTempPicPath, uploadCallBack);
            }
        };

        showLoadingDialog();
        try {
            mFacade.addAwsEvent(awsEvent);
        } catch (Exception e) {
            e.printStackTrace();
            dismissLoadingDialog();
        }
    }

    private void onResultFromChoosePic(int requestCode,int resultCode, final Intent data){
        // A result for another request, or one with no data such as a cancelled pick, is ignored.
        if(requestCode != ADD_SHARE_REQUEST_FOR_ALBUM || data==null) {
            return;
        }
        IEvent event = new IEvent() {
            @Override
            public void process() {
                ContentResolver cr = getContentResolver();
                Uri uri = data.getData();
                FBLog.d(true, LOGTAG,"[onResultFromChoosePic::Event::process][uri="+uri.toString()+"]");
                BitmapFactory.Options options = new BitmapFactory.Options();
                try{
                    InputStream is = cr.openInputStream(uri);
                    // An inSampleSize of 2 decodes at half the width and height, a quarter of the
                    // pixels.
                    options.inSampleSize=2;
                    Bitmap bitmap= BitmapFactory.decodeStream(is, null, options);
                    is.close();
                    // The path is set only now, after decoding, so a pick overwrites the same file
                    // that a capture would use.
                    initTempPicPath();
                    boolean saveResult = UtilFuncs.saveBitmapToFile(bitmap, mTempPicPath, 90);
                    // The view is updated only when the file was written, so the avatar shown
                    // matches the file that commit uploads.
                    if(saveResult){
                        Message msg = mHandler.obtainMessage();
                        msg.what=HANDLE_UPDATE_THUMB_PIC_IV;
                        msg.obj = bitmap;
                        msg.sendToTarget();
                    }else{
                        FBLog.e(new Exception("saveBitmapToFile failed! mTempPicPath=" + mTempPicPath));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        mProcessor.addEvent(event);
    }

    private void initTempPicPath(){
        // Builds "<local pic dir>/<name from GidUtil for the user>.jpg". The camera and album
        // flows both write to this path.
        mTempPicPath = new StringBuilder(String.valueOf(AppSettings.getInstance().getLocalPicPath()))
        .append(File.separator)
        .append(GidUtil.genAvatarFileName(AppSettings.getInstance().getUserName()))
        .append(".jpg").toString();
    }


    private void onResultFromCapture(int requestCode, int resultCode, Intent data) {

        // A cancelled capture or another request code is ignored and queues nothing.
        if (requestCode == ADD_SHARE_REQUEST_FOR_CAPTURE
                && resultCode == Activity.RESULT_OK) {
            IEvent captureEvent = new IEvent() {
                @Override
                public void process() {
                    File file = new File(mTempPicPath);
                    // If the camera left no file, nothing changes.
                    if (!file.exists()) {
                        return;
                    }
                    long len = file.length();
                    int scale = 1;

                    // 对于大于128K才进行压缩处理
                    if (len > (128 * 1024)) {
                        // Files over 128 KB get a scale that grows with the square root of their
                        // size in 128 KB units. For 600 KB (614400 bytes), x = 614400 / 131072 = 4
                        // by integer division, sqrt gives 2, so scale = 3. For 200 KB, x = 1 and
                        // scale = 2. Files of 128 KB or less keep scale 1.
                        long x = len / (128 * 1024);
                        scale = (int) Math.sqrt(x) + 1;
                    }

                    Bitmap bitmap = mResourceManager.getBitmapByFile(file, scale);
                    // Writes over the captured file at the same path, so commit uploads the
                    // rescaled picture and not the camera original.
                    boolean saveResult = UtilFuncs.saveBitmapToFile(bitmap, mTempPicPath, 90);
                    if(saveResult){
                        File f = new File(mTempPicPath);
                        // Logs the original size, the scale and the new size, all in KB.
                        FBLog.d(true,LOGTAG, "源文件大小："+len/1024+"K,压缩比：" + scale + ",压缩后大小："+f.length()/1024+"K");
                        Message msg = mHandler.obtainMessage();
                        msg.what = HANDLE_UPDATE_THUMB_PIC_IV;
                        msg.obj = bitmap;

                        msg.sendToTarget();
                    }else{
                        FBLog.e(new Exception("saveBitmapToFile failed! mTempPicPath=" + mTempPicPath));
                    }
                }
            };
            mProcessor.addEvent(captureEvent);
        }
    }

    private void startCaptureImage(){
        try{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A fresh path is set before launching the camera, because onResultFromCapture reads
            // mTempPicPath when the result comes back.
            initTempPicPath();
            File photo = new File(mTempPicPath);
            if (photo.exists()) {
                photo.delete();
            }
            // The camera writes into this file through EXTRA_OUTPUT. If no photo is written, it
            // stays empty, and onClickCommit treats an empty file as no picture.
            photo.createNewFile();

            Uri imageUri = Uri.fromFile(photo);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            // Any failure while preparing the file or the intent is logged, and the camera is not
            // opened.
            startActivityForResult(intent, ADD_SHARE_REQUEST_FOR_CAPTURE);
        }catch(Exception e){
            FBLog.e(e);
        }
    }

    private void startChoosePicFromAlbum(){
        // Asks any app that handles ACTION_GET_CONTENT for an image; the chosen image comes back
        // as a content Uri in onResultFromChoosePic.
        Intent intent = new Intent();
        /* 开启Pictures画面Type设定为image */
        intent.setType("image/*");
        /* 使用Intent.ACTION_GET_CONTENT这个Action */
        intent.setAction(Intent.ACTION_GET_CONTENT);
        /* 取得相片后返回本画面 */
        startActivityForResult(intent, ADD_SHARE_REQUEST_FOR_ALBUM);
    }


    /**
     * Does nothing when the menu was never built or is already hidden.
     */
    private void dismissPopupwindow() {
        try{
            if (mGetPhotoPopupWindow != null && mGetPhotoPopupWindow.isShowing()) {
                mGetPhotoPopupWindow.dismiss();
            }
        }catch(Exception e){
            FBLog.e(e);
        }
    }

    private void showGetPhotoPopUpWindow() {
        try {
            // The menu is inflated once; its three buttons share mClickListener with the
            // activity's own views.
            if (mGetPhotoPopupWindow == null) {
                LayoutInflater inflater = LayoutInflater.from(this);
                View photoGroup = inflater.inflate(R.layout.get_pic, null);

                View photoBtn = photoGroup.findViewById(R.id.get_pic_take_photo);
                View albumBtn = photoGroup.findViewById(R.id.get_pic_album);
                View cancelBtn = photoGroup.findViewById(R.id.get_pic_cancle);
                mGetPhotoPopupWindow = new PopupWindow(photoGroup,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

                photoBtn.setOnClickListener(mClickListener);
                albumBtn.setOnClickListener(mClickListener);
                cancelBtn.setOnClickListener(mClickListener);
            }
            // Skips showAtLocation while the menu is already visible.
            if (mGetPhotoPopupWindow != null && !mGetPhotoPopupWindow.isShowing()) {
                mGetPhotoPopupWindow.setAnimationStyle(R.style.PopupAnimation);
                mGetPhotoPopupWindow.update();
                // Shown full width, anchored to the bottom of the root layout.
                mGetPhotoPopupWindow.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
            }
        }catch(Exception e){
            FBLog.e(e);
        }
    }


    /**
     * One listener serves both the activity views and the popup buttons, dispatching on the view
     * id.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                //点击更换头像
                case R.id.get_pic_take_photo:
                    onClickTakePhoto();
                    break;
                case R.id.get_pic_album:
                    onClickAlbum();
                    break;
                case R.id.get_pic_cancle:
                    dismissPopupwindow();
                    break;
                // Skip moves on to CreateFamily without saving anything.
                case R.id.setting_personalinfo_ignore:
                    goToCreateFamily();
                    break;
                case R.id.setting_personalinfo_avatariv:
                    showGetPhotoPopUpWindow();
                    break;
                case R.id.setting_personal_commit_tv:
                    onClickCommit();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        FBLog.d(true, LOGTAG,"[onActivityResult][requestCode="+requestCode+"][resultCode="+resultCode+"]");
        // Each request code goes to its own handler, which checks the code again; other codes go
        // straight to super.
        switch (requestCode) {
        case ADD_SHARE_REQUEST_FOR_CAPTURE:
            onResultFromCapture(requestCode, resultCode, data);
            break;
        case ADD_SHARE_REQUEST_FOR_ALBUM:
            onResultFromChoosePic(requestCode,resultCode,data);
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
