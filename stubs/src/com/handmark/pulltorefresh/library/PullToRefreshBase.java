// Stand-in for the PullToRefresh library's PullToRefreshBase (not served by any registry): wraps a
// refreshable view; a pull down past a threshold at its top starts a refresh and tells the listener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout
{
	/** How far, in dp, a pull must go to start a refresh. */
	private static final int kPullThresholdDp = 64;

	private final T mRefreshableView;
	private final int mTouchSlop;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mPullArmed;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Makes the wrapped view; called from the constructor.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Whether the wrapped view shows its top, so a pull down means refresh.
	 */
	protected abstract boolean isReadyForPull();

	/**
	 * Shows or hides the refreshing indicator.
	 */
	protected abstract void onRefreshingChanged(boolean refreshing);

	public final T getRefreshableView()
	{
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener)
	{
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing()
	{
		return mRefreshing;
	}

	/**
	 * Shows the refreshing indicator without calling the listener.
	 */
	public final void setRefreshing()
	{
		setRefreshingState(true);
	}

	public final void onRefreshComplete()
	{
		setRefreshingState(false);
	}

	private void setRefreshingState(boolean refreshing)
	{
		mRefreshing = refreshing;
		onRefreshingChanged(refreshing);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mPullArmed = !mRefreshing && isReadyForPull();
				return false;
			case MotionEvent.ACTION_MOVE:
				return mPullArmed && ev.getY() - mDownY > mTouchSlop;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				return mPullArmed;
			case MotionEvent.ACTION_UP:
				if (mPullArmed && ev.getY() - mDownY > kPullThresholdDp * getResources().getDisplayMetrics().density)
				{
					setRefreshingState(true);
					if (mOnRefreshListener != null)
						mOnRefreshListener.onRefresh(this);
				}
				mPullArmed = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				mPullArmed = false;
				return true;
			default:
				return mPullArmed;
		}
	}

	public interface OnRefreshListener<V extends View>
	{
		void onRefresh(PullToRefreshBase<V> refreshView);
	}
}
