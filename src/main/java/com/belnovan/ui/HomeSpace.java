package com.belnovan.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.belnovan.ui.activity.MainScreen;

/**
 * The space of the home page (and of the menu): a WorkSpace.
 */
public class HomeSpace extends WorkSpace {

	public HomeSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMainScreenActivity(MainScreen mainScreen) {
		setMainScreen(mainScreen);
	}
}
