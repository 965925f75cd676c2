package com.belnovan.ui.activity;

import android.app.Activity;

/**
 * The base of the app's screens.
 */
public abstract class IActivity extends Activity {
}
