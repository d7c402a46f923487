package com.github.drabedor.showcaseview.utils;

import android.graphics.Rect;

/**
 * getShowcaseRect returns the rect worked out from the x and y given to calculateShowcaseRect.
 */
public interface ShowcaseAreaCalculator {
    public boolean calculateShowcaseRect(final float x, final float y);

    /**
     * Get the calculated showcase rectangle
     * @return The showcase rectangle
     */
    public Rect getShowcaseRect();
}
