/*
 * Base activity that keeps a binding to the background service while it lives and holds the AIDL
 * facade that the service hands back. onCreate prepares the explicit service intent, a connection
 * and a main-looper handler; onStart binds if not yet bound and onDestroy unbinds, with mIsBinded
 * recording which applies. Subclasses may replace mServiceConn or mHandler after calling
 * super.onCreate, because binding waits until onStart. The loading-dialog methods post to
 * mHandler, so they may be called from any thread.
 */
package com.belnovan.ui.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.belnovan.service.IBBFacade;
import com.belnovan.util.FBLog;
import com.belnovan.util.UtilFuncs;

public abstract class FBActivity extends IActivity
{
    protected final boolean isLog = true;
    protected String LOGTAG = "[FBActivity]";
    /**
     * True only after bindService succeeded and until onDestroy unbinds; it stops a second onStart
     * from binding again.
     */
    protected boolean mIsBinded;
    protected Handler mHandler;
    protected Intent SERVICE_INTENT = new Intent();
    protected ServiceConnection mServiceConn;
    /**
     * Set when the service connects and cleared on disconnect; it is null in between, so every
     * user must check it.
     */
    protected IBBFacade mFacade;
    private AlertDialog mLoadingDialog;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FBLog.d(isLog, LOGTAG, "[onCreate]");
        mIsBinded = false;
        SERVICE_INTENT.setComponent(new ComponentName("com.belnovan",
                "com.belnovan.FBService"));
        mServiceConn = new BBServiceConn();
        // Replaces the default tag with this instance's toString, so later log lines identify the
        // exact activity object.
        LOGTAG = toString();
        // Main looper, so runnables posted from worker threads touch the dialog on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    protected void onDestroy()
    {
        super.onDestroy();
        FBLog.d(isLog, LOGTAG, "[onDestroy]" + toString());
        // 退出时注销
        if (mServiceConn != null && mIsBinded)
        {
            // Only a live binding is released; unbinding a connection that was never bound throws
            // IllegalArgumentException.
            unbindService(mServiceConn);
            mIsBinded = false;
        }
        // Cleared so that no later onStart on this instance binds again.
        mServiceConn = null;
    }

    protected void onStart()
    {
        super.onStart();
        FBLog.d(isLog, LOGTAG, "[onStart]" + toString());
        // 未注册时,注册service
        if (mServiceConn != null && !mIsBinded)
        {
            // BIND_AUTO_CREATE starts the service if it is not running; a false result leaves
            // mIsBinded false, so the next onStart retries.
            mIsBinded = bindService(SERVICE_INTENT, mServiceConn,
                    Context.BIND_AUTO_CREATE);
            if (!mIsBinded)
            {
                FBLog.e(isLog, LOGTAG, "bind Service failed!");
            }
        }
    }

    protected void onStop()
    {
        super.onStop();
        FBLog.d(isLog, LOGTAG, "[onStop]" + toString());
    }

    protected void showLoadingDialog()
    {
        mHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                if (mLoadingDialog == null)
                {
                    // Created once, on the main thread, and reused by every later show and dismiss.
                    mLoadingDialog = UtilFuncs.createLoadingDialog(FBActivity.this);
                }
                // The isShowing check means repeated calls show the dialog only once.
                if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                {
                    mLoadingDialog.show();
                }
            }
        });
    }

    protected void dismissLoadingDialog()
    {
        mHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                // Does nothing if the dialog was never created or is already hidden.
                if (mLoadingDialog != null && mLoadingDialog.isShowing())
                {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    protected class BBServiceConn implements ServiceConnection
    {
        public BBServiceConn()
        {
            FBLog.d(isLog, "BBServiceConn", "new BBServiceConn()");
        }

        public void onServiceConnected(ComponentName component, IBinder service)
        {
            FBLog.d(isLog, LOGTAG, "[onServiceConnected]");
            // asInterface wraps the binder in the AIDL proxy, or returns the local object when the
            // service runs in the same process.
            mFacade = IBBFacade.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Only the facade is cleared; the binding itself stays registered.
            mFacade = null;
        }
    }
}
