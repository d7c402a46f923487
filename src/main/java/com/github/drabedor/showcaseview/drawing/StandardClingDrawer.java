/*
 * Draws a single even-odd path made of the whole canvas rectangle and a circle, so the circle's
 * inside stays clear and the rest gets translucent black. It also keeps a square that bounds the
 * circle, sized from the radius and the scale given at construction; text placement reads this
 * square.
 */
package com.github.drabedor.showcaseview.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

/**
 * Dims the whole canvas but for a clear circle of radius times the cover scale around x, y.
 */
public class StandardClingDrawer implements ClingDrawer {
  private static final int DIM_COLOR = 0xCC000000;
  /**
   * The alpha byte of DIM_COLOR; the unsigned shift keeps it positive, giving 0xCC = 204.
   */
  private static final int DIM_ALPHA = DIM_COLOR >>> 24;
  private final Paint mDimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Rect mShowcaseRect = new Rect();
  private final float mRadius;
  private final float mScale;

  public StandardClingDrawer(float radius, float scale) {
    mRadius = radius;
    mScale = scale;
    mDimPaint.setColor(DIM_COLOR);
  }

  @Override
  public void drawShowcase(Canvas canvas, float x, float y, float coverScale, float fadeInAlpha) {
    Path cover = new Path();
    cover.setFillType(Path.FillType.EVEN_ODD);
    cover.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), Path.Direction.CW);
    // The drawn radius uses the coverScale passed on each call, while the width and the rectangle
    // use mScale; ShowcaseView passes the same value for both.
    cover.addCircle(x, y, mRadius * coverScale, Path.Direction.CW);
    // fadeInAlpha 1 gives alpha 204, and 0.5 gives 102.
    mDimPaint.setAlpha((int) (DIM_ALPHA * fadeInAlpha));
    canvas.drawPath(cover, mDimPaint);
  }

  @Override
  public int getShowcaseWidth() {
    // Example: a radius of 188 px at scale 1 gives a width of 376.
    return (int) (2 * mRadius * mScale);
  }

  @Override
  public int getShowcaseHeight() {
    return getShowcaseWidth();
  }

  @Override
  public boolean calculateShowcaseRect(float x, float y) {
    int half = getShowcaseWidth() / 2;
    int left = (int) x - half, top = (int) y - half;
    // Returns false when nothing changed. At x 300, y 425 with width 376, half is 188, giving
    // (112, 237, 488, 613); an odd width such as 377 also halves to 188, so the square is 376
    // wide.
    if (mShowcaseRect.left == left && mShowcaseRect.top == top && mShowcaseRect.width() == 2 * half) {
      return false;
    }
    mShowcaseRect.set(left, top, left + 2 * half, top + 2 * half);
    return true;
  }

  @Override
  public Rect getShowcaseRect() {
    return mShowcaseRect;
  }
}
