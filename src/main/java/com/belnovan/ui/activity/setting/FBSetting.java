/*
 * Shows the settings panel inside a WorkSpace hosted by MainScreen and turns taps on its six rows
 * into actions. initUI binds every row to the single mClickListener, which dispatches on the
 * tapped view's id. The actions close the panel, open the personal-settings or invite screens,
 * open Umeng feedback, run a manual Umeng update check, or, after a confirmation dialog, wipe
 * stored settings and data and restart at Login. The IPage lifecycle callbacks are empty, so all
 * wiring happens once, in the constructor.
 */
package com.belnovan.ui.activity.setting;

import android.content.Intent;
import android.view.View;

import com.belnovan.R;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.event.IEvent;
import com.belnovan.ui.IPage;
import com.belnovan.ui.WorkSpace;
import com.belnovan.ui.activity.Login.Invite;
import com.belnovan.ui.activity.Login.Login;
import com.belnovan.ui.activity.Login.SettingPersonal;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.util.UtilFunc;
import com.belnovan.util.UtilFuncs;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class FBSetting implements IPage {
    private WorkSpace mSettingSpace;
    private MainScreen mMainScreen;
    private View mBackBtn;
    private View mChangePersonalBtn;
    private View mViewFamilyBtn;
    private View mFeedBackBtn;
    private View mCheckUpdateBtn;
    private View mChangeAccountBtn;

    /**
     * The workspace must already contain all six ids; a missing one makes findViewById return null
     * and initUI throw.
     */
    public FBSetting(WorkSpace ui, MainScreen screen) {
        mSettingSpace = ui;
        mMainScreen = screen;
        initUI();
    }

    @Override
    public void initOnSnapIn() {

    }

    @Override
    public void clearOnSnapOut() {

    }

    @Override
    public void destroy() {

    }

    /**
     * Each row shares one listener, so adding a row means adding both a lookup here and a matching
     * case in mClickListener.
     */
    private void initUI() {
        mBackBtn = mSettingSpace.findViewById(R.id.setting_titlebar_menu);
        mBackBtn.setOnClickListener(mClickListener);

        mChangePersonalBtn = mSettingSpace.findViewById(R.id.setting_change_personal);
        mChangePersonalBtn.setOnClickListener(mClickListener);

        mViewFamilyBtn = mSettingSpace.findViewById(R.id.setting_view_familyinfo);
        mViewFamilyBtn.setOnClickListener(mClickListener);

        mFeedBackBtn = mSettingSpace.findViewById(R.id.setting_feedback);
        mFeedBackBtn.setOnClickListener(mClickListener);

        mCheckUpdateBtn = mSettingSpace.findViewById(R.id.setting_check_update);
        mCheckUpdateBtn.setOnClickListener(mClickListener);

        mChangeAccountBtn = mSettingSpace.findViewById(R.id.setting_change_account);
        mChangeAccountBtn.setOnClickListener(mClickListener);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An id with no case falls through and does nothing.
            switch (v.getId()) {
                case R.id.setting_titlebar_menu:
                    mMainScreen.snapSettingOut();
                    break;
                case R.id.setting_change_personal:
                    onClickChangePersonal();
                    break;
                case R.id.setting_view_familyinfo:
                    onClickViewFamilyInfo();
                    break;
                case R.id.setting_feedback:
                    onClickFeedBack();
                    break;
                case R.id.setting_check_update:
                    onClickCheckUpdate();
                    break;
                case R.id.setting_change_account:
                    // Runs only when the user confirms the dialog; the null passed below means
                    // cancelling does nothing.
                    IEvent confirmEvent = new IEvent() {
                        @Override
                        public void process() {
                            // Both the settings singleton and local data are cleared before Login
                            // starts, so nothing from the old account survives the switch.
                            AppSettings.getInstance().clear();
                            LocalData ld = new LocalData(mMainScreen);
                            ld.clearAll();
                            gotoLogin();
                        }
                    };
                    String title = UtilFuncs.getStrFromRes(R.string.tips, mMainScreen);
                    String confireMsg = UtilFuncs.getStrFromRes(R.string.setting_change_account_tips,
                            mMainScreen);
                    UtilFuncs.createConfireAlertDialog(title, confireMsg, mMainScreen, confirmEvent,
                            null);
                    break;
            }
        }
    };

    private void onClickChangePersonal() {
        Intent intent = new Intent();
        intent.setClass(mMainScreen, SettingPersonal.class);
        // SINGLE_TOP reuses the target activity if it is already on top instead of stacking a
        // second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Flags this launch with the boolean extra from_setting, the same extra gotoInvite sets.
        intent.putExtra("from_setting", true);
        mMainScreen.startActivity(intent);
    }

    private void onClickViewFamilyInfo() {
        gotoInvite();
    }

    private void gotoInvite() {
        Intent intent = new Intent();
        intent.setClass(mMainScreen, Invite.class);
        // REORDER_TO_FRONT brings an existing Invite instance forward, and SINGLE_TOP avoids a new
        // one when it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("from_setting", true);
        mMainScreen.startActivity(intent);
    }

    private void onClickFeedBack() {
        UMFeedbackService.openUmengFeedbackSDK(mMainScreen);
    }

    private void onClickCheckUpdate() {
        // With auto popup off, the SDK shows nothing by itself; the listener below decides between
        // the update dialog and a toast.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new com.umeng.update.UmengUpdateListener() {

            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                // Any status other than these four produces no feedback to the user.
                switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(mMainScreen, updateInfo);
                        break;
                    case 1: // has no update
                        UtilFunc.getInstance().showToastTip(mMainScreen, R.string.setting_no_update);
                        break;
                    case 2: // none wifi
                        UtilFunc.getInstance().showToastTip(mMainScreen, R.string.setting_no_wifi);
                        break;
                    case 3: // time out
                        UtilFunc.getInstance().showToastTip(mMainScreen, R.string.setting_timeout);
                        break;
                }

            }
        });
        // Started once the popup flag and the listener are set, so its answer reaches the listener.
        UmengUpdateAgent.update(mMainScreen);
    }

    private void gotoLogin() {
        Intent intent = new Intent();
        intent.setClass(mMainScreen, Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mMainScreen.startActivity(intent);
        // MainScreen is finished after Login is started, so Back from Login does not return to the
        // old account's screen.
        mMainScreen.finish();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
