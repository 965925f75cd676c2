package com.belnovan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belnovan.ui.activity.MainScreen;

/**
 * A space of MainScreen. snapOut slides it most of the way to the right, so that the menu under
 * it shows; snapOutAll puts it all the way out at once; snapIn slides it back in.
 */
public class WorkSpace extends FrameLayout implements Space {
	private static final float OUT_PART = 0.8f;
	private static final long SLIDE_MILLIS = 300;
	protected MainScreen mMainScreen;
	protected int mIndex;

	public WorkSpace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMainScreen(MainScreen mainScreen) {
		mMainScreen = mainScreen;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	@Override
	public void snapOut() {
		animate().translationX(getWidth() * OUT_PART).setDuration(SLIDE_MILLIS);
	}

	@Override
	public void snapIn() {
		animate().translationX(0).setDuration(SLIDE_MILLIS);
	}

	@Override
	public void snapOutAll() {
		animate().cancel();
		setTranslationX(getWidth());
	}
}
