/*
 * Draws a showcase's title and detail text: text and styling resources are set, a position is
 * calculated from the measured width and height, and the text is drawn onto a canvas, optionally
 * animated.
 */
package com.github.drabedor.showcaseview.drawing;

import android.content.Context;
import android.graphics.Canvas;

import com.github.drabedor.showcaseview.ShowcaseView;

public interface TextDrawer {
    public void setTitle(final CharSequence title);
    public void setDetails(final CharSequence details);
    public void setTitleStyling(final Context context, final int resourceId);
    public void setDetailStyling(final Context context, final int resourceId);
    public void draw(final Canvas canvas, final boolean animate);
    public void calculateTextPosition(final int measuredWidth, final int measuredHeight, final ShowcaseView showcaseView);
}
