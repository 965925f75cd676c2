/*
 * Scales layout sizes from a 480x800 design to the real screen. The width and height ratios are
 * computed once, when the singleton is first created, so any context passed in later calls is
 * ignored.
 */
package com.belnovan.config;

import android.content.Context;
import android.view.WindowManager;

/*
 * 布局设置：该类为单例模式，用于屏幕分辨率比例伸缩
 */
public class LayoutSettings {

	public static final int DEFAULT_WIDTH = 480;
	public static final int DEFAULT_HEIGHT = 800;
	private float mScaleWidth;
	private float mScaleHeight;
	public int mScreenWidth;
	public int mScreenHeight;
	private static LayoutSettings mLayoutSettings = null;

	private LayoutSettings(Context context) {
		init(context);
	}

	/**
	 * Reads the display through the application context's window manager; the ratios are the real
	 * width over 480 and the real height over 800.
	 */
	private void init(Context context) {
		WindowManager windowManager = (WindowManager) context
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		mScreenWidth = windowManager.getDefaultDisplay().getWidth();
		mScreenHeight = windowManager.getDefaultDisplay().getHeight();
		mScaleWidth = mScreenWidth / (float) DEFAULT_WIDTH;
		mScaleHeight = mScreenHeight / (float) DEFAULT_HEIGHT;
	}

	/**
	 * The cast truncates toward zero: on a 720-wide screen the ratio is 1.5, so 101 becomes 151
	 * (from 151.5).
	 */
	public int computeByScaleWidth(int defaultValue) {
		return (int) (defaultValue * mScaleWidth);
	}

	public int computeByScaleHeight(int defaultValuse) {
		return (int) (defaultValuse * mScaleHeight);
	}

	public float getScaleWidth() {
		return mScaleWidth;
	}

	public float getScaleHeight() {
		return mScaleHeight;
	}

	public static LayoutSettings getInstance(Context context) {
		if (mLayoutSettings == null) {
			mLayoutSettings = new LayoutSettings(context);
		}

		return mLayoutSettings;
	}

}
