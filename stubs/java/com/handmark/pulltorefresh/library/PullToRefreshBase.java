// Stand-in for the pull-to-refresh library (com.handmark.pulltorefresh, served by no registry): a small
// working replacement with only the members this app calls. It wraps the refreshable view between a
// start label and an end label; a pull at the view's top or bottom edge, where the mode allows it,
// starts a refresh and calls the listener; onRefreshComplete ends it.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	// The label above (start) or below (end) the refreshable view, shown while it is pulled or refreshing.
	public static class LoadingLayout extends TextView {
		private String pullLabel = "下拉刷新...", releaseLabel = "释放刷新...", refreshingLabel = "正在刷新...", lastUpdatedLabel = "";

		public LoadingLayout(Context context) {
			super(context);
			setGravity(Gravity.CENTER);
			int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			setVisibility(GONE);
		}

		public void setLastUpdatedLabel(CharSequence label) {
			lastUpdatedLabel = String.valueOf(label);
		}

		public void setPullLabel(CharSequence label) {
			pullLabel = String.valueOf(label);
		}

		public void setRefreshingLabel(CharSequence label) {
			refreshingLabel = String.valueOf(label);
		}

		public void setReleaseLabel(CharSequence label) {
			releaseLabel = String.valueOf(label);
		}

		void show(String label) {
			setText(lastUpdatedLabel.equals("") ? label : label + "\n" + lastUpdatedLabel);
			setVisibility(VISIBLE);
		}
	}

	private T mRefreshableView;
	private LoadingLayout mHeader, mFooter;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private Mode mPulling = null;
	private boolean mRefreshing = false;
	private float mDownY;
	private int mTouchSlop, mReleaseDistance;
	private OnRefreshListener<T> mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mReleaseDistance = (int) (60 * context.getResources().getDisplayMetrics().density);
		mHeader = new LoadingLayout(context);
		mFooter = new LoadingLayout(context);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public Mode getCurrentMode() {
		return mCurrentMode;
	}

	/**
	 * The library's getLoadingLayoutProxy gives a proxy that passes each setter on to the start
	 * layout when includeStart is set and to the end layout when includeEnd is set. This stub
	 * instead returns a single layout: the header whenever includeStart is true, otherwise the
	 * footer. So a call with (true, true) relabels only the header, and includeEnd is ignored.
	 */
	public LoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
		return includeStart ? mHeader : mFooter;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	// Takes the gesture once it pulls past the touch slop at an edge that the mode allows.
	private boolean startPull(float dy) {
		if (mPulling == null && !mRefreshing) {
			if (dy > mTouchSlop && mMode.permitsPullFromStart() && !mRefreshableView.canScrollVertically(-1)) {
				mPulling = Mode.PULL_FROM_START;
			} else if (dy < -mTouchSlop && mMode.permitsPullFromEnd() && !mRefreshableView.canScrollVertically(1)) {
				mPulling = Mode.PULL_FROM_END;
			}
		}
		return mPulling != null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = null;
			return false;
		}
		return ev.getAction() == MotionEvent.ACTION_MOVE && startPull(ev.getY() - mDownY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = null;
			return mMode != Mode.DISABLED;
		case MotionEvent.ACTION_MOVE:
			if (startPull(dy)) {
				LoadingLayout layout = mPulling == Mode.PULL_FROM_START ? mHeader : mFooter;
				layout.show(Math.abs(dy) >= mReleaseDistance ? layout.releaseLabel : layout.pullLabel);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mPulling != null && Math.abs(dy) >= mReleaseDistance) {
				mRefreshing = true;
				mCurrentMode = mPulling;
				LoadingLayout layout = mPulling == Mode.PULL_FROM_START ? mHeader : mFooter;
				layout.show(layout.refreshingLabel);
				mPulling = null;
				if (mOnRefreshListener != null) mOnRefreshListener.onRefresh(this);
				return true;
			}
			// fall through: a short pull is dropped
		case MotionEvent.ACTION_CANCEL:
			if (mPulling != null && !mRefreshing) onRefreshComplete();
			mPulling = null;
			return true;
		}
		return true;
	}
}
