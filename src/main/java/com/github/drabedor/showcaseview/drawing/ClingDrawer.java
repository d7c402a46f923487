/*
 * Combines showcase-rectangle calculation with drawing a showcase at a point under scale and
 * fade-in alpha, and reporting its width and height.
 */
package com.github.drabedor.showcaseview.drawing;

import android.graphics.Canvas;

import com.github.drabedor.showcaseview.utils.ShowcaseAreaCalculator;

public interface ClingDrawer extends ShowcaseAreaCalculator {
  public void drawShowcase(final Canvas canvas, final float x,
      final float y, final float coverScale, final float fadeInAlpha);

  public int getShowcaseWidth();

  public int getShowcaseHeight();
}
