/*
 * Holds a paint and a text for the title and for the details. calculateTextPosition lays both out
 * with StaticLayout at the view width less padding and picks a top edge from the showcase
 * rectangle. draw then paints the title and, directly under it, the details. draw does nothing
 * until calculateTextPosition has run once. Both layouts are rebuilt on every call, so new text or
 * styling shows from the next call on.
 */
package com.github.drabedor.showcaseview.drawing;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.github.drabedor.showcaseview.ShowcaseView;

/**
 * Draws the title and the details in one column, below the showcase when it lies in the upper
 * half of the view and above it otherwise.
 */
public class StandardTextDrawer implements TextDrawer {
  /**
   * Pixels kept at each side and between the showcase and the text; it is not scaled by density.
   */
  private static final int PADDING = 24;
  private final TextPaint mTitlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
  private final TextPaint mDetailPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
  private CharSequence mTitle = "", mDetails = "";
  private StaticLayout mTitleLayout, mDetailLayout;
  private float mLeft, mTop;

  public StandardTextDrawer() {
    mTitlePaint.setColor(0xFFFFFFFF);
    mDetailPaint.setColor(0xFFFFFFFF);
  }

  @Override
  public void setTitle(CharSequence title) {
    // Null is stored as empty text, so StaticLayout always gets text.
    mTitle = title == null ? "" : title;
  }

  @Override
  public void setDetails(CharSequence details) {
    mDetails = details == null ? "" : details;
  }

  @Override
  public void setTitleStyling(Context context, int resourceId) {
    applyTextAppearance(context, resourceId, mTitlePaint);
  }

  @Override
  public void setDetailStyling(Context context, int resourceId) {
    applyTextAppearance(context, resourceId, mDetailPaint);
  }

  private static void applyTextAppearance(Context context, int resourceId, TextPaint paint) {
    TypedArray appearance = context.obtainStyledAttributes(resourceId,
        new int[] {android.R.attr.textSize, android.R.attr.textColor});
    // Indexes 0 and 1 follow the order of the attribute array above; a missing attribute keeps the
    // paint's current size or color.
    paint.setTextSize(appearance.getDimension(0, paint.getTextSize()));
    paint.setColor(appearance.getColor(1, paint.getColor()));
    appearance.recycle();
  }

  @Override
  public void calculateTextPosition(int measuredWidth, int measuredHeight, ShowcaseView showcaseView) {
    // Never below 1, so StaticLayout gets a positive width: a view 40 px wide gives 1 rather than
    // -8.
    int width = Math.max(1, measuredWidth - 2 * PADDING);
    mTitleLayout = new StaticLayout(mTitle, mTitlePaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    mDetailLayout = new StaticLayout(mDetails, mDetailPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
    Rect showcase = showcaseView.getShowcaseRect();
    mLeft = PADDING;
    // Example: in a view 1000 px high, a showcase centred at y 425 (below 500) puts the text 24 px
    // under its bottom. A centre at 700 makes the text block end 24 px above its top.
    if (showcase.centerY() < measuredHeight / 2) {
      mTop = showcase.bottom + PADDING;
    } else {
      mTop = showcase.top - PADDING - mTitleLayout.getHeight() - mDetailLayout.getHeight();
    }
  }

  @Override
  public void draw(Canvas canvas, boolean animate) {
    if (mTitleLayout == null) {
      return;
    }
    canvas.save();
    canvas.translate(mLeft, mTop);
    mTitleLayout.draw(canvas);
    // Moves down by the title's height, so the details start right below it with no gap.
    canvas.translate(0, mTitleLayout.getHeight());
    mDetailLayout.draw(canvas);
    canvas.restore();
  }
}
