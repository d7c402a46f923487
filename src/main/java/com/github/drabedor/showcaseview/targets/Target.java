/*
 * Supplies the Point a showcase is aimed at.
 */
package com.github.drabedor.showcaseview.targets;

import android.graphics.Point;

public interface Target {
  public Point getPoint();
}
