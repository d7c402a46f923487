/*
 * Computes the view's centre from its screen position plus half its size, read fresh on each call
 * so it follows the view if it moves; a view at (100, 200) sized 80×40 gives (140, 220).
 */
package com.github.drabedor.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/**
 * The centre of a view, in screen coordinates.
 */
public class ViewTarget implements Target {
  private final View mView;

  public ViewTarget(View view) {
    mView = view;
  }

  @Override
  public Point getPoint() {
    int[] location = new int[2];
    mView.getLocationOnScreen(location);
    return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
  }
}
