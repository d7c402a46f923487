package com.alrobex.syncapp;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout.LayoutParams;

/**
 * Slides a block open or shut through its bottom margin. A hidden block (not VISIBLE) goes from
 * its current margin to 0; a shown one from 0 to minus its height, and is GONE at the end.
 */
public class ExpandAnimation extends Animation {
	private final View mAnimatedView;
	private final LayoutParams mViewLayoutParams;
	private final int mMarginStart, mMarginEnd;
	private final boolean mIsVisibleAfter;
	private boolean mWasEndedAlready = false;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		mAnimatedView = view;
		mViewLayoutParams = (LayoutParams) view.getLayoutParams();
		mIsVisibleAfter = view.getVisibility() != View.VISIBLE;
		mMarginStart = mIsVisibleAfter ? mViewLayoutParams.bottomMargin : 0;
		mMarginEnd = mIsVisibleAfter ? 0 : -view.getHeight();
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			mViewLayoutParams.bottomMargin = mMarginStart
					+ (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			mAnimatedView.requestLayout();
		} else if (!mWasEndedAlready) {
			mViewLayoutParams.bottomMargin = mMarginEnd;
			mAnimatedView.requestLayout();
			if (!mIsVisibleAfter) {
				mAnimatedView.setVisibility(View.GONE);
			}
			mWasEndedAlready = true;
		}
	}
}
