/*
 * On each draw pass it asks the target for its screen point and converts it to this view's own
 * coordinates. The cling drawer then recomputes the clear circle's rectangle and dims the screen
 * around it. The text drawer places the title and details against that rectangle, which it reads
 * back through getShowcaseRect, so calculateShowcaseRect has to run before calculateTextPosition.
 * A click removes the view from its parent first and then notifies the listener.
 */
package com.github.drabedor.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.github.drabedor.showcaseview.drawing.ClingDrawer;
import com.github.drabedor.showcaseview.drawing.StandardClingDrawer;
import com.github.drabedor.showcaseview.drawing.StandardTextDrawer;
import com.github.drabedor.showcaseview.drawing.TextDrawer;
import com.github.drabedor.showcaseview.targets.Target;

/**
 * Laid over the activity's content: dims the screen around a circle on its target and explains
 * it. A tap acknowledges it, removes it and tells the listener.
 */
public class ShowcaseView extends View implements View.OnClickListener {
  private static final float SHOWCASE_RADIUS_DP = 94;
  private final ClingDrawer mClingDrawer;
  private final TextDrawer mTextDrawer;
  private final Target mTarget;
  private final float mScale;
  private final ShowcaseViews.OnShowcaseAcknowledged mListener;

  public ShowcaseView(Activity activity, Target target, CharSequence title, CharSequence details,
      float scale, ShowcaseViews.OnShowcaseAcknowledged listener) {
    super(activity);
    mTarget = target;
    mScale = scale;
    mListener = listener;
    mClingDrawer = new StandardClingDrawer(
        SHOWCASE_RADIUS_DP * activity.getResources().getDisplayMetrics().density, scale);
    mTextDrawer = new StandardTextDrawer();
    mTextDrawer.setTitle(title);
    mTextDrawer.setDetails(details);
    mTextDrawer.setTitleStyling(activity, android.R.style.TextAppearance_Large_Inverse);
    mTextDrawer.setDetailStyling(activity, android.R.style.TextAppearance_Medium_Inverse);
    // Read aloud by accessibility services: the title alone when details is empty, otherwise the
    // title and details joined by a space.
    setContentDescription(details.length() == 0 ? title : title + " " + details);
    setOnClickListener(this);
  }

  /** Lays this view over the whole window of the activity. */
  public void show(Activity activity) {
    ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
  }

  /**
   * The rectangle computed in the last onDraw; until the first draw it is all zeros.
   */
  public Rect getShowcaseRect() {
    return mClingDrawer.getShowcaseRect();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    Point point = mTarget.getPoint();
    int[] location = new int[2];
    getLocationOnScreen(location);
    // The target gives screen coordinates, and subtracting this view's own screen offset gives
    // canvas coordinates. For example, a target at (300, 500) with the view at (0, 75) draws at
    // (300, 425).
    float x = point.x - location[0], y = point.y - location[1];
    mClingDrawer.calculateShowcaseRect(x, y);
    // mScale is passed as the cover scale, and fadeInAlpha 1 draws the dim at its full alpha.
    mClingDrawer.drawShowcase(canvas, x, y, mScale, 1f);
    mTextDrawer.calculateTextPosition(getMeasuredWidth(), getMeasuredHeight(), this);
    mTextDrawer.draw(canvas, false);
  }

  @Override
  public void onClick(View view) {
    ((ViewGroup) getParent()).removeView(this);
    mListener.onShowCaseAcknowledged(this);
  }
}
