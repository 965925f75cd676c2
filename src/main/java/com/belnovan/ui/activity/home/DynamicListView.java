/*
 * A ListView with a pull-down refresh header and a tap-to-load footer. init hides the header by
 * giving it a negative top padding and registers the view as its own scroll listener. That
 * listener tracks the first visible index and forwards events to one external listener.
 * onTouchEvent reacts only when the list sits at its top and moves through DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING. In those states it reshapes the header padding and calls the
 * refresh listener on release. Callers end a header refresh with onHeadRefreshComplete and a
 * footer load with onFooterRefreshComplete.
 */
package com.belnovan.ui.activity.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belnovan.R;
import com.belnovan.ui.IOnRefreshListener;
import com.belnovan.util.FBLog;

public class DynamicListView extends ListView implements AbsListView.OnScrollListener {

	private final boolean isLog = false;
	private final String LOGTAG = "[DynamicListView]";

	/**
	 * State machine for the header; mState starts at DONE and only onTouchEvent and
	 * onHeadRefreshComplete change it.
	 */
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	/**
	 * 已刷新或无需刷新
	 */
	private static final int DONE = 3;

	private LayoutInflater mInflater;
	// 只限制一个头部文件
	private ViewGroup mHeadView;

	private RelativeLayout mFooterView;
	private ProgressBar mFooterPb;
	private ImageView mBgImageView;

	private IOnRefreshListener mRefreshListener;
	private IOnRefreshListener mFooterRefreshListener;
	/**
	 * True once mStartY has been captured for the current gesture; cleared on ACTION_UP unless a
	 * refresh is running.
	 */
	private boolean mIsRecored;

	/**
	 * Pixel distance the header is pushed above the top while hidden; set once in init.
	 */
	private int mHeadContentHeight;

	private int mHeadContentWidth;

	private int mStartY;
	/**
	 * Updated by onScroll; touch handling runs only while this is 0, i.e. the first row is
	 * visible.
	 */
	private int mFirstItemIndex;

	private int mState = DONE;

	/**
	 * Set when a pull first crosses into RELEASE_TO_REFRESH and cleared when
	 * changeHeaderViewByState sees PULL_TO_REFRESH again.
	 */
	private boolean mIsBack;

	/**
	 * The single external listener fed by onScroll and onScrollStateChanged.
	 */
	private OnScrollListener mOnScrollListener;

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Failures while inflating or attaching views are logged and swallowed, leaving later fields
	 * null.
	 */
	private void init(Context context) {
		try {
			mInflater = LayoutInflater.from(context);

			mHeadView = (ViewGroup) mInflater.inflate(
					R.layout.dynamic_head_view, null);
			mBgImageView = (ImageView) mHeadView
					.findViewById(R.id.dynamic_head_view_bg_iv);

			measureView(mBgImageView);
			measureView(mHeadView);
			
			// Derived from the constant, not from the measured header: 300 / 2 gives 150 pixels.
			mHeadContentHeight = HeadLayoutParams.HeadHeight / 2;

			// A top padding of -150 moves the header's content out of view until a pull reduces
			// it.
			mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
			mHeadView.invalidate();

			addHeaderView(mHeadView);
			// The list listens to its own scroll events; calling setOnScrollListener from outside
			// would replace this and freeze mFirstItemIndex, so outside code uses
			// addOnScrollListener.
			setOnScrollListener(this);

			mFooterView = (RelativeLayout) mInflater.inflate(
					R.layout.list_view_footer, null);
			mFooterPb = (ProgressBar) mFooterView
					.findViewById(R.id.listview_footer_pb);
			mFooterPb.setVisibility(View.GONE);
			addFooterView(mFooterView);
			// The footer starts hidden and stays so until setShowFooterView is called with true
			// and a listener.
			mFooterView.setVisibility(View.GONE);

		} catch (Exception e) {
			FBLog.e(e);
		}
	}
	
	public ViewGroup getHeadView(){
		return mHeadView;
	}
	
	/**
	 * Shows the footer and wires its click only when both arguments allow it; otherwise only hides
	 * it and keeps any earlier listener.
	 */
	public void setShowFooterView(boolean bool,IOnRefreshListener onRefresh){
		if(bool && onRefresh != null){
			mFooterView.setVisibility(View.VISIBLE);
			this.mFooterRefreshListener = onRefresh;
			mFooterView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mFooterPb.setVisibility(View.VISIBLE);
					mFooterRefreshListener.onRefresh();
				}
			});
		}else{
			mFooterView.setVisibility(View.GONE);
		}
	}

	/**
	 * Always hides the progress bar; keeps the footer visible only when more data is available.
	 */
	public void onFooterRefreshComplete(boolean haveMore) {
		try {
			if (!haveMore) {
				mFooterView.setVisibility(View.GONE);
			}else{
				mFooterView.setVisibility(View.VISIBLE);
			}
			
			mFooterPb.setVisibility(View.GONE);
			mFooterView.invalidate();
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/*
	 * 用来测量视图的宽度和高度
	 */
	private void measureView(View view) {
		try {
			ViewGroup.LayoutParams p = view.getLayoutParams();
			if (p == null) {
				p = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			// A zero parent spec leaves the width unconstrained by any parent while still
			// honouring the child's own layout width.
			int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);

			int height;
			int tempHeight = p.height;
			// An explicit positive height is measured exactly; MATCH_PARENT or WRAP_CONTENT are
			// measured unconstrained to get natural height.
			if (tempHeight > 0) {
				height = MeasureSpec.makeMeasureSpec(tempHeight,
						MeasureSpec.EXACTLY);
			} else {
				height = MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED);
			}
			view.measure(width, height);
		} catch (Exception e) {
			FBLog.e(e);
		}
	}

	/**
	 * Records the first visible index for onTouchEvent before forwarding the call.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisIndex, int visItemCount,
			int totalItemCount) {
		mFirstItemIndex = firstVisIndex;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisIndex, visItemCount,
					totalItemCount);
		}
	}

	/**
	 * Replaces any previously added listener; only one is kept.
	 */
	public void addOnScrollListener(OnScrollListener onScrollListener) {
		this.mOnScrollListener = onScrollListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Tracks the gesture only at the top of the list; the event always still reaches ListView so
	 * normal scrolling keeps working.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		if (mFirstItemIndex == 0) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mFirstItemIndex == 0 && !mIsRecored) {
					mIsRecored = true;
					mStartY = (int) event.getY();
					FBLog.d(isLog, LOGTAG, "按下时的位置："
							+ "mStartY=" + mStartY);
				}
				break;

			case MotionEvent.ACTION_UP:

				// Release while PULL_TO_REFRESH collapses the header; release while
				// RELEASE_TO_REFRESH starts a refresh; during REFRESHING nothing is reset.
				if (mState != REFRESHING) {
					if (mState == DONE) {
						FBLog.d(isLog, LOGTAG, "什么都不做");
					}
					if (mState == PULL_TO_REFRESH) {
						mState = DONE;
						changeHeaderViewByState();
						FBLog.d(isLog, LOGTAG,
								"由下拉刷新状态到刷新完成状态");
					}
					if (mState == RELEASE_TO_REFRESH) {
						mState = REFRESHING;
						changeHeaderViewByState();
						onHeadRefresh();
					}
					mIsRecored = false;
					mIsBack = false;
				}
				break;

			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!mIsRecored && mFirstItemIndex == 0) {
					mIsRecored = true;
					mStartY = tempY;
				}
				FBLog.d(isLog, LOGTAG,"ACTION_MOVE: mStartY =" + mStartY + ",tempY=" + tempY);

				// Finger travel is damped by 3 and offset by the hidden height, e.g. a 90 px drag
				// gives 30 - 150 = -120.
				int intResult = (tempY - mStartY) / 3 - mHeadContentHeight;

				if (mState != REFRESHING && mIsRecored) {

					if (mState == RELEASE_TO_REFRESH) {

						// The threshold is -150 / 5 = -30; dropping below it while still dragging
						// downward returns to PULL_TO_REFRESH.
						if (intResult < (-1 * mHeadContentHeight) / 5
								&& tempY - mStartY > 0) {
							mState = PULL_TO_REFRESH;
							changeHeaderViewByState();
						}

					} else if (tempY - mStartY <= 0) {
						mState = DONE;
						changeHeaderViewByState();
					}
				}
				if (mState == PULL_TO_REFRESH) {
					// Crossing -30 needs a drag of at least 360 px, since 360 / 3 - 150 = -30.
					if (intResult >= (-1 * mHeadContentHeight) / 5) {
						mState = RELEASE_TO_REFRESH;
						mIsBack = true;
						changeHeaderViewByState();
					}
				} else if (mState != REFRESHING && tempY - mStartY <= 0) {
					mState = DONE;
					changeHeaderViewByState();
				}
				if (mState == DONE) {
					if (tempY - mStartY > 0) {
						mState = PULL_TO_REFRESH;
						changeHeaderViewByState();
					}
				}
				if (mState == PULL_TO_REFRESH) {
					// The header is revealed in proportion to the drag, e.g. padding -120 shows 30
					// px of it.
					mHeadView.setPadding(0, intResult, 0, 0);
					mHeadView.invalidate();
				}
				if (mState == RELEASE_TO_REFRESH) {
					// Past the threshold the padding grows slowly, e.g. a 360 px drag gives -30 +
					// 72 = 42, then 42 / 15 = 2 px.
					int tempTopPaddingShift = (-1 * mHeadContentHeight) / 5
							+ (tempY - mStartY) / 5;
					if (tempTopPaddingShift < 0) {
						mHeadView.setPadding(0, tempTopPaddingShift, 0, 0);
					} else {
						mHeadView.setPadding(0, tempTopPaddingShift / 15, 0, 0);
					}
					mHeadView.invalidate();
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	public View getFootView() {
		return mFooterView;
	}

	/**
	 * 主要是用来更新head部分的视图
	 */
	private void changeHeaderViewByState() {
		FBLog.d(isLog, LOGTAG,"changeHeaderViewByState():mState=" + mState);

		// REFRESHING and DONE both re-hide the header; RELEASE_TO_REFRESH keeps the padding set by
		// onTouchEvent.
		switch (mState) {
		case PULL_TO_REFRESH:
			if (mIsBack) {
				mIsBack = false;
			}
			break;
		case REFRESHING:
			mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
			mHeadView.invalidate();
			break;
		case DONE:
			mHeadView.setPadding(0, -1 * mHeadContentHeight, 0, 0);
			mHeadView.invalidate();
			break;
		}
	}

	public void setOnRefreshListener(IOnRefreshListener onRefreshListener) {
		mRefreshListener = onRefreshListener;
	}

	public void onHeadRefresh() {
		if (mRefreshListener != null) {
			mRefreshListener.onRefresh();
		}
	}

	/**
	 * Callers must invoke this after a header refresh; until then mState stays REFRESHING and
	 * pulls are not tracked.
	 */
	public void onHeadRefreshComplete() {
		mState = DONE;
		changeHeaderViewByState();
	}

	static class HeadLayoutParams {
		public static final int HeadHeight = 300;

	}

}
