// Stand-in for the SlidingMenu library (not served by any registry): a FrameLayout holding the
// activity's content ("above") over a menu ("behind"); toggling shifts the content right.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	/** Width of the left edge from which, in margin touch mode, a swipe opens the menu. */
	private static final int kTouchMarginDp = 48;

	private final FrameLayout mBehind;
	private final View mAbove;
	private final int mTouchSlop;
	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private float mFadeDegree;
	private int mBehindOffset;
	private boolean mMenuShowing;
	private boolean mSlidingEnabled = true;
	private boolean mTracking;
	private float mDownX;

	/**
	 * Attaches to the activity at once, so its content view must already be set. With
	 * SLIDING_WINDOW the decor view's content child slides, with SLIDING_CONTENT the child of
	 * android.R.id.content.
	 */
	public SlidingMenu(Activity activity, int slideStyle)
	{
		super(activity);
		mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

		ViewGroup parent;
		if (slideStyle == SLIDING_CONTENT)
			parent = (ViewGroup) activity.findViewById(android.R.id.content);
		else
			parent = (ViewGroup) activity.getWindow().getDecorView();
		mAbove = parent.getChildAt(0);
		parent.removeView(mAbove);

		// The menu comes first, so findViewById meets menu views before content views, and the
		// content is drawn over it.
		mBehind = new FrameLayout(activity);
		mBehind.setVisibility(View.GONE);
		addView(mBehind, new FrameLayout.LayoutParams(getMenuWidth(), LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(mAbove, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		parent.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId)
	{
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	/**
	 * The menu's container; for tests.
	 */
	public View getMenu()
	{
		return mBehind;
	}

	/**
	 * The activity's content that slides; for tests.
	 */
	public View getContent()
	{
		return mAbove;
	}

	public void setMode(int mode)
	{
		mMode = mode;
	}

	public void setTouchModeAbove(int touchMode)
	{
		mTouchModeAbove = touchMode;
	}

	public void setFadeDegree(float fadeDegree)
	{
		mFadeDegree = fadeDegree;
	}

	/**
	 * The menu is the screen width less this dimension.
	 */
	public void setBehindOffsetRes(int dimenResId)
	{
		mBehindOffset = getResources().getDimensionPixelSize(dimenResId);
		mBehind.getLayoutParams().width = getMenuWidth();
		mBehind.requestLayout();
		if (mMenuShowing)
			mAbove.setTranslationX(getMenuWidth());
	}

	private int getMenuWidth()
	{
		return Math.max(0, getResources().getDisplayMetrics().widthPixels - mBehindOffset);
	}

	/**
	 * Stops or allows opening and closing by swiping; toggle works either way.
	 */
	public void setSlidingEnabled(boolean enabled)
	{
		mSlidingEnabled = enabled;
	}

	public boolean isMenuShowing()
	{
		return mMenuShowing;
	}

	/**
	 * Shows the menu when hidden and hides it when shown. Nothing is animated.
	 */
	public void toggle(boolean animate)
	{
		setMenuShowing(!mMenuShowing);
	}

	private void setMenuShowing(boolean showing)
	{
		mMenuShowing = showing;
		if (showing)
		{
			mBehind.setVisibility(View.VISIBLE);
			mAbove.setTranslationX(getMenuWidth());
		}
		else
		{
			mAbove.setTranslationX(0);
			mBehind.setVisibility(View.GONE);
		}
	}

	//============================ Swipes =========================================================

	/**
	 * Takes over a touch that starts on the shown content, or (when hidden) a sideways swipe from
	 * the left margin, or anywhere in full-screen touch mode.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!mSlidingEnabled)
			return false;
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				if (mMenuShowing)
					mTracking = mDownX >= getMenuWidth();
				else
					mTracking = mTouchModeAbove == TOUCHMODE_FULLSCREEN || mDownX <= kTouchMarginDp * getResources().getDisplayMetrics().density;
				return mTracking && mMenuShowing;
			case MotionEvent.ACTION_MOVE:
				return mTracking && Math.abs(ev.getX() - mDownX) > mTouchSlop;
			default:
				return false;
		}
	}

	/**
	 * Ends a taken-over touch: a swipe right opens the menu; a swipe left or a tap on the shown
	 * content closes it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!mSlidingEnabled || !mTracking)
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_UP)
		{
			mTracking = false;
			float dx = ev.getX() - mDownX;
			if (mMenuShowing && dx <= mTouchSlop)
				setMenuShowing(false);
			else if (!mMenuShowing && dx > mTouchSlop)
				setMenuShowing(true);
		}
		else if (ev.getActionMasked() == MotionEvent.ACTION_CANCEL)
		{
			mTracking = false;
		}
		return true;
	}
}
