/*
 * Wires the menu space's four entries to MainScreen navigation, all inside construction. Home,
 * guangchang and setting each ask MainScreen to snap that workspace in, which queues a message on
 * its handler rather than switching at once. Exit stops the background service and ends the
 * activity. A lookup or wiring failure is logged, and the entries after it are left without
 * listeners.
 */
package com.belnovan.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.belnovan.R;
import com.belnovan.ui.activity.MainScreen;
import com.belnovan.util.FBLog;

public class FBMenu
{
    private MainScreen mMainScreen;
    /**
     * Layout holding the entries; init searches only inside it, so each ms_menu_* id must be one
     * of its descendants.
     */
    private HomeSpace mMenuSpace;
    private ViewGroup mHomeRL;
    private ViewGroup mGuangChangRL;
    private ViewGroup mSettingRL;
    private ViewGroup mExitRL;
    
    /**
     * Both references are stored before init because the click listeners read mMainScreen when
     * they fire.
     */
    public FBMenu(HomeSpace workSpace,MainScreen context )
    {
        try
        {
            this.mMenuSpace = workSpace;
            this.mMainScreen = context;
            init();
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }    
    }

    private void init()
    {
        try
        {
            // If the id is missing, findViewById returns null and the next call throws; the catch
            // below logs it and skips the remaining entries.
            mHomeRL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_home);
            mHomeRL.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Only queues the switch; MainScreen's handler performs it later on the main
                    // thread.
                    mMainScreen.snapHomeIn();
                }
            });
            mGuangChangRL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_guangchang);
            mGuangChangRL.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Index.GUANGCHANG is 1, the second entry in MainScreen's workspace and page
                    // lists.
                    mMainScreen.snapInOfWorkSpace(MainScreen.Index.GUANGCHANG);
                }
            });
            mSettingRL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_setting);
            mSettingRL.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mMainScreen.snapInOfWorkSpace(MainScreen.Index.SETTING);
                }
            });
            mExitRL = (ViewGroup)mMenuSpace.findViewById(R.id.ms_menu_exit);
            mExitRL.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Stops the service and finishes the activity at once, with no confirmation
                    // step like the back key's.
                    mMainScreen.stopService(new Intent().setComponent(new ComponentName("com.belnovan",
                            "com.belnovan.FBService")));
                    // finish leads to onDestroy, where FBActivity unbinds; a started service that
                    // is also bound is only destroyed once it is both stopped and unbound.
                    mMainScreen.finish();
                }
            });
        }
        catch (Exception e)
        {
            FBLog.e(e);
        }
    }

    /**
     * MainScreen calls this on every activity resume, after its pages have been resumed.
     */
    public void onResume()
    {
     
    }

}
