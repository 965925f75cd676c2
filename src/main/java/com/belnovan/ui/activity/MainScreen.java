/*
 * Runs the main activity: one layout holding a menu space plus three workspaces (home, guangchang,
 * setting), each driven by a page object, with slide animations between them. Every switch goes
 * through snapInOfWorkSpace, which posts to MSHandler. The handler slides spaces out and swaps the
 * enabled page and visible view at once. About 300 ms later it slides the target in, and 300 ms
 * after that it hides the menu. mIsInMenu is the shared flag checked at each step, so reopening
 * the menu mid-sequence cancels the rest. Lifecycle calls are forwarded to every page, and media
 * mount changes make AppSettings create its local folder.
 */
package com.belnovan.ui.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.belnovan.R;
import com.belnovan.config.AppSettings;
import com.belnovan.config.LocalData;
import com.belnovan.event.EventProcessor;
import com.belnovan.event.IEvent;
import com.belnovan.service.IBBFacade;
import com.belnovan.ui.FBMenu;
import com.belnovan.ui.HomeSpace;
import com.belnovan.ui.IPage;
import com.belnovan.ui.Space;
import com.belnovan.ui.WorkSpace;
import com.belnovan.ui.activity.guangchang.GuangChang;
import com.belnovan.ui.activity.home.Home;
import com.belnovan.ui.activity.setting.FBSetting;
import com.belnovan.util.FBLog;
import com.belnovan.util.ResourceManager;
import com.belnovan.util.UtilFunc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainScreen extends FBActivity
{

    /**
     * Message codes for MSHandler: PREPARE starts a switch and schedules SNAP_IN_WORKSPACE, which
     * in turn schedules the menu hide.
     */
    private final int HANDLE_SNAP_IN_WORKSPACE_PREPARE = 100;

    private final int HANDLE_SNAP_IN_WORKSPACE = 101;

    private final int HANDLE_HIDE_MENU = 102;

    private final boolean isLog = true;

    /**
     * Hides FBActivity's tag, so this class's own log calls use this constant while the inherited
     * ones use the toString value FBActivity assigns.
     */
    private final String LOGTAG = "[MainScreen]";

    /**
     * Set by setMenuFocused and cleared when a PREPARE message runs; the back key,
     * snapOutOfWorkSpace, the delayed snap-in and mHideMenu all branch on it.
     */
    private boolean mIsInMenu = false;

    private boolean mIsBinded;

    /**
     * Entry i is the view for Index i, added in that order in initUI; the menu space is kept
     * separate. The handler casts entries to Space, so each view must implement it.
     */
    private List<ViewGroup> mWorkSpaces = new ArrayList<ViewGroup>();

    /**
     * Parallel to mWorkSpaces: entry i is the page driving view i, so enableSpaceOf uses one index
     * for both.
     */
    private List<IPage> mPages = new ArrayList<IPage>();

    /**
     * Changed only by initUI and setCurrentSpaceIndex.
     */
    private int mCurrentSpaceIndex = Index.HOME;

    private HomeSpace mHomeSpace;

    private WorkSpace mGuangChangSpace;

    private WorkSpace mSettingSpace;

    private HomeSpace mMenuSpace;

    private FBMenu mMenu;

    private Home mHome;

    private GuangChang mGuangChang;

    private FBSetting mSetting;

    private LocalData mLocalData;

    private EventProcessor mProcessor;

    private ResourceManager mResourceManager;

    private MediaReceiver mReceiver = new MediaReceiver();

    /**
     * Positions in mWorkSpaces and mPages; handler messages carry them in arg1.
     */
    public static class Index
    {
        public static final int HOME = 0;

        public static final int GUANGCHANG = 1;

        public static final int SETTING = 2;

    }

    public LocalData getLocalData()
    {
        return mLocalData;
    }

    /**
     * Events are dropped without notice when there is no processor, for instance if initResources
     * failed before creating it.
     */
    public void addEvent(IEvent event)
    {
        if (mProcessor != null)
        {
            mProcessor.addEvent(event);
        }
    }

    public ResourceManager getResourceManager()
    {
        return mResourceManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate installs a plain Handler and a BBServiceConn; initResources below
        // replaces both before onStart binds, so the binding uses MainServiceConnection.
        super.onCreate(savedInstanceState);
        try
        {
            // Must come before initUI, whose findViewById calls search this layout.
            setContentView(R.layout.ms_main);

            initResources();

            initUI();

            initReceiver();
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    private void initResources()
    {
        try
        {
            mResourceManager = new ResourceManager(this.getResources());
            mLocalData = new LocalData(this);
            mProcessor = new EventProcessor("MainScreenWorker");
            // Must be an MSHandler: snapInOfWorkSpace sends its messages to mHandler, and a plain
            // Handler would ignore their codes.
            mHandler = new MSHandler(Looper.getMainLooper());
            mServiceConn = new MainServiceConnection();
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    private void initUI()
    {
        try
        {
            mMenuSpace = (HomeSpace)findViewById(R.id.ms_main_menu);
            mHomeSpace = (HomeSpace)findViewById(R.id.ms_main_home);
            mGuangChangSpace = (WorkSpace)findViewById(R.id.ms_main_guangchang);
            mSettingSpace = (WorkSpace)findViewById(R.id.ms_main_setting);
            // Home starts as current and visible; the other two start GONE.
            mCurrentSpaceIndex = Index.HOME;

            mWorkSpaces.add(mHomeSpace);

            mWorkSpaces.add(mGuangChangSpace);
            mGuangChangSpace.setVisibility(View.GONE);

            mWorkSpaces.add(mSettingSpace);
            mSettingSpace.setVisibility(View.GONE);

            // Pages are built here and appended afterwards in Index order, so list positions match
            // the constants.
            initMenu();
            initHome();
            intiGuangChang();
            initSetting();

            mPages.add(mHome);
            mPages.add(mGuangChang);
            mPages.add(mSetting);
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    private void initReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: data URI, and a filter without a data scheme matches only
        // intents that have no data, so these actions would never arrive.
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);
    }

    private void initMenu()
    {
        try
        {
            // - - 菜单页面 - - BEGIN - -
            mMenuSpace.setBackgroundColor(Color.BLUE);
            mMenu = new FBMenu(mMenuSpace, this);
            // - - 菜单页面 - - END - -
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    private void initHome()
    {
        try
        {
            // - - 首页 - - BEGIN - -
            mHome = new Home(mHomeSpace, this);
            mHomeSpace.setMainScreenActivity(this);
            mHomeSpace.setIndex(Index.HOME);
            // - - 首页 - - END - -
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    private void intiGuangChang()
    {
        try
        {
            // - - 广场 - - BEGIN - -
            mGuangChang = new GuangChang(mGuangChangSpace, this);
            mGuangChangSpace.setMainScreen(this);
            mGuangChangSpace.setIndex(Index.GUANGCHANG);
            // - - 广场 - - END - -
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    private void initSetting()
    {
        try
        {
            // - - 设置 - - BEGIN - -
            mSetting = new FBSetting(mSettingSpace, this);
            mSettingSpace.setMainScreen(this);
            mSettingSpace.setIndex(Index.SETTING);
            // - - 设置- - END - -
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Shows the menu and enters menu state; the caller starts the workspace's slide-out itself.
     */
    public void setMenuFocused()
    {
        try
        {
            mMenuSpace.setVisibility(View.VISIBLE);
            mMenuSpace.postInvalidate();
            mMenuSpace.requestFocus();
            mIsInMenu = true;

            mHomeSpace.clearFocus();
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Like the two wrappers below, it skips a null space and logs any exception, so one failed
     * animation does not abort the switch.
     */
    private void startWsOutAllAnim(Space workSpace)
    {
        if (null != workSpace)
        {
            try
            {
                workSpace.snapOutAll();
            }
            catch (Exception e)
            {
                FBLog.e(e);
            }

        }
    }

    private void startWsOutAnim(Space workSpace)
    {
        if (null != workSpace)
        {
            try
            {
                workSpace.snapOut();
            }
            catch (Exception e)
            {
                FBLog.e(e);
            }

        }
    }

    private void startWsInAnim(Space workSpace)
    {
        if (null != workSpace)
        {
            try
            {
                workSpace.snapIn();
            }
            catch (Exception e)
            {
                FBLog.e(e);
            }
        }
    }

    /**
     * Makes only view index visible and records it; a repeated index changes nothing. Example:
     * moving from 0 to 2 sets views 0 and 1 to GONE and view 2 to VISIBLE.
     */
    private void setCurrentSpaceIndex(int index)
    {
        try
        {
            if (mWorkSpaces != null && index >= 0 && index <= mWorkSpaces.size())
            {
                if (mCurrentSpaceIndex != index)
                {
                    for (int i = 0; i < mWorkSpaces.size(); i++)
                    {
                        if (i != index)
                        {
                            mWorkSpaces.get(i).setVisibility(View.GONE);
                        }
                        else
                        {
                            mWorkSpaces.get(i).setVisibility(View.VISIBLE);
                        }
                    }
                    mCurrentSpaceIndex = index;
                }
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Works as a toggle. Outside the menu it shows the menu and slides the given space out; inside
     * the menu it starts a snap back in to that index.
     */
    public void snapOutOfWorkSpace(int index)
    {
        try
        {
            if (!mIsInMenu)
            {
                if (mWorkSpaces != null && index >= 0 && index <= mWorkSpaces.size())
                {
                    setMenuFocused();
                    Space ws = (Space)mWorkSpaces.get(index);
                    startWsOutAnim(ws);
                }
            }
            else
            {
                snapInOfWorkSpace(index);
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    public void snapSettingOut()
    {
        try
        {
            snapOutOfWorkSpace(Index.SETTING);
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    public void snapHomeOut()
    {
        try
        {
            snapOutOfWorkSpace(Index.HOME);
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Hands over from the current page to page index. The old page clears and its view is disabled
     * before the new page initialises and its view is enabled, and visibility changes last.
     * Passing the current index does nothing, so initOnSnapIn is not repeated.
     */
    private void enableSpaceOf(int index)
    {
        try
        {
            if (mCurrentSpaceIndex != index)
            {
                mPages.get(mCurrentSpaceIndex).clearOnSnapOut();
                mWorkSpaces.get(mCurrentSpaceIndex).setEnabled(false);
                mPages.get(index).initOnSnapIn();
                mWorkSpaces.get(index).setEnabled(true);
                setCurrentSpaceIndex(index);
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Only queues the switch; MSHandler does the work on the main thread, so every caller gets the
     * same ordering.
     */
    public void snapInOfWorkSpace(int index)
    {
        try
        {
            if (mWorkSpaces != null && index >= 0 && index <= mWorkSpaces.size())
            {
                Message msg = mHandler.obtainMessage();
                msg.what = HANDLE_SNAP_IN_WORKSPACE_PREPARE;
                msg.arg1 = index;
                msg.sendToTarget();
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    public void snapHomeIn()
    {
        try
        {
            snapInOfWorkSpace(Index.HOME);
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    public void snapSettingIn()
    {
        try
        {
            snapInOfWorkSpace(Index.SETTING);
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Hides the menu only if it is still out of use when this runs, so a menu reopened during the
     * delay stays visible.
     */
    private Runnable mHideMenu = new Runnable()
    {

        public void run()
        {
            if (mIsInMenu)
            {
            }
            else
            {
                mMenuSpace.setVisibility(View.GONE);
                mMenuSpace.postInvalidate();
            }
        }
    };

    public class MSHandler extends Handler
    {
        MSHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg != null)
                switch (msg.what)
                {
                case HANDLE_SNAP_IN_WORKSPACE_PREPARE:
                    try
                    {
                        // Cancels a hide left over from an earlier switch, so the menu stays
                        // visible until this switch's own slide-in completes.
                        MainScreen.this.mHandler.removeCallbacks(mHideMenu);
                        int index = msg.arg1;

                        // Both the current and the target space are snapped fully out first; when
                        // they are the same space, it gets the call twice.
                        Space ws = (Space)mWorkSpaces.get(mCurrentSpaceIndex);
                        startWsOutAllAnim(ws);
                        Space ws1 = (Space)mWorkSpaces.get(index);
                        startWsOutAllAnim(ws1);
                        // Cleared before scheduling, so the delayed snap-in runs unless
                        // setMenuFocused sets the flag again in the meantime.
                        mIsInMenu = false;

                        Message message = mHandler.obtainMessage();
                        message.what = HANDLE_SNAP_IN_WORKSPACE;
                        message.arg1 = index;
                        // Example: for a switch started at t=0, pages swap at once, the target
                        // slides in at about t=300 ms and the menu hides at about t=600 ms.
                        mHandler.sendMessageDelayed(message, 300);
                        // The page swap and visibility change happen now, while the slide-in waits
                        // for the delayed message.
                        enableSpaceOf(index);
                    }
                    catch (Exception e)
                    {
                        FBLog.e(e);
                    }
                    break;

                case HANDLE_SNAP_IN_WORKSPACE:
                    // Skipped if the menu was reopened within the 300 ms, which leaves the space
                    // out and the menu showing.
                    if (!mIsInMenu)
                    {
                        int index = msg.arg1;
                        Space ws = (Space)mWorkSpaces.get(index);
                        startWsInAnim(ws);
                        mHandler.postDelayed(mHideMenu, 300);
                    }
                    break;

                case HANDLE_HIDE_MENU:
                    mHideMenu.run();
                    break;

                default:
                    break;
                }

            super.handleMessage(msg);

        }
    }

    /**
     * Null until MainServiceConnection receives the binder and again after a disconnect, so
     * callers must check it.
     */
    public IBBFacade getFacade()
    {
        return mFacade;
    }

    @Override
    protected void onDestroy()
    {
        // super.onDestroy unbinds the service first. The home page, media receiver, cached
        // resources and event processor are then released in that order, and an exception stops
        // the remaining steps.
        super.onDestroy();
        FBLog.d(isLog, LOGTAG, "[onDestroy]" + toString());
        try
        {
            if (mHome != null)
            {
                mHome.destroy();
            }
            unregisterReceiver(mReceiver);
            mResourceManager.recycleAll();
            if (mProcessor != null)
            {
                mProcessor.destroy();
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        FBLog.d(isLog, LOGTAG, "[onPause]" + toString());
        // Each page receives the call in Index order; onResume and onStart below do the same.
        if (mPages != null)
        {
            for (IPage page : mPages)
            {
                page.onPause();
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        FBLog.d(isLog, LOGTAG, "[onRestart]" + toString());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        FBLog.d(isLog, LOGTAG, "[onResume]" + toString());
        if (mPages != null)
        {
            for (IPage page : mPages)
            {
                page.onResume();
            }
        }
        // FBMenu is not an IPage, so its resume is forwarded separately.
        if (mMenu != null)
        {
            mMenu.onResume();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        FBLog.d(isLog, LOGTAG, "[onStart]" + toString());
        try
        {
            if (mPages != null)
            {
                for (IPage page : mPages)
                {
                    page.onStart();
                }
            }
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * Sends an implicit broadcast with a custom action to whichever receivers registered for it.
     */
    public void sendGetMessage()
    {
        Intent intent = new Intent();
        intent.setAction("get_message_broadcast");
        sendBroadcast(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        FBLog.d(isLog, LOGTAG, "[onSaveInstanceState]" + toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        FBLog.d(isLog, LOGTAG, "[onSaveInstanceState]" + toString());
    }

    /**
     * Back-key exit state on the home space: set by the first press, with that press's time kept
     * below for the 5-second window.
     */
    private boolean mHasClickBackKey = false;

    private long mLastClickBackKeyTime = 0;

    /**
     * Returns true when the press is consumed here; false lets the activity's default back
     * handling run.
     */
    private boolean onKeyBack(int keyCode)
    {
        boolean reback = false;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // In the menu, back closes it by snapping the current space back in.
            if (mIsInMenu)
            {
                FBLog.d(isLog, LOGTAG, "[onKeyDown][在菜单页面]");
                snapInOfWorkSpace(mCurrentSpaceIndex);
                reback = true;
            }
            else
            {
                // On guangchang or setting, back opens the menu by sliding that space out.
                if (mCurrentSpaceIndex != Index.HOME)
                {
                    snapOutOfWorkSpace(mCurrentSpaceIndex);
                    reback = true;
                }
                else
                {
                    if (mCurrentSpaceIndex == Index.HOME)
                    {
                        // Example: a press at t=0 shows the tip. A press at t=3000 ms finds 3000 ≤
                        // 5000 with the flag set, so reback stays false and the default handling
                        // runs. A press at t=7000 ms instead shows the tip again and restarts the
                        // window.
                        long now = new Date().getTime();
                        // 5秒内再次按返回键才退出
                        if (now - mLastClickBackKeyTime > 5 * 1000 || !mHasClickBackKey)
                        {
                            mHasClickBackKey = true;
                            mLastClickBackKeyTime = now;
                            UtilFunc.getInstance()
                                    .showToastTip(this, "再按一次返回键退出程序");
                            reback = true;
                        }
                    }
                }

            }
        }

        return reback;
    }

    /**
     * The menu key is swallowed with no action; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        switch (keyCode)
        {
        case KeyEvent.KEYCODE_BACK:
            consumed = onKeyBack(keyCode);
            if (!consumed)
            {
                consumed = super.onKeyDown(keyCode, event);
            }
            break;

        case KeyEvent.KEYCODE_MENU:
            consumed = true;
            break;

        default:
            consumed = super.onKeyDown(keyCode, event);
            break;
        }

        return consumed;
    }

    /**
     * Both branches make the same call, so a mount and each removal-type action lead to
     * createLocalFolder; the action check only decides whether anything happens.
     */
    public class MediaReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            FBLog.d(isLog, LOGTAG, "onReceive::action=" + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
            {
                AppSettings.getInstance().createLocalFolder();
            }
            else if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
                    || intent.getAction().equals(Intent.ACTION_MEDIA_SHARED))
            {
                AppSettings.getInstance().createLocalFolder();
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FBLog.d(isLog, LOGTAG, "[onStop]" + toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    /**
     * 处于菜单时点击当前栏目，切回该栏目页
     * 
     * @param index
     * @return true,handled false
     */
    public boolean snapCurrentSpaceInOnClick(int index)
    {
        boolean consumed = false;

        // Example: in the menu with setting current, clicking setting (2) snaps it back in and
        // returns true; clicking home returns false for the caller to handle.
        if (mCurrentSpaceIndex == index && mIsInMenu)
        {
            consumed = true;
            snapInOfWorkSpace(index);
        }
        return consumed;
    }

    /**
     * Replaces BBServiceConn so the home page learns of the connection; mFacade is set before
     * mHome.onServiceConnected, so the page can read it through getFacade.
     */
    class MainServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                mFacade = IBBFacade.Stub.asInterface(service);
                mHome.onServiceConnected();
            }
            catch (Exception e)
            {
                FBLog.e(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the facade is cleared; the home page is not told of the disconnect.
            mFacade = null;
        }
    }
}
