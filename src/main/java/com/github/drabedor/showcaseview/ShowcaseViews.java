/*
 * Items are kept in a list and shown by index. showItem builds a ShowcaseView for one item, aimed
 * at the view found by its id and showing its title and message. The view's listener shows the
 * next index on acknowledgement or, at the last index, passes the view on to the outer listener.
 * Items are added before show, and show with no items does nothing.
 */
package com.github.drabedor.showcaseview;

import android.app.Activity;

import com.github.drabedor.showcaseview.targets.ViewTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one ShowcaseView per item, in the order added, each after the previous one is
 * acknowledged; the listener hears of the last.
 */
public class ShowcaseViews {
  private final Activity mActivity;
  private final OnShowcaseAcknowledged mListener;
  private final List<ItemViewProperties> mItems = new ArrayList<ItemViewProperties>();

  public interface OnShowcaseAcknowledged {
    void onShowCaseAcknowledged(ShowcaseView showcaseView);
  }

  /**
   * Resource ids of the target view, the title and the message, plus the scale handed to
   * ShowcaseView.
   */
  public static class ItemViewProperties {
    final int viewId;
    final int titleResId;
    final int messageResId;
    final float scale;

    public ItemViewProperties(int viewId, int titleResId, int messageResId, float scale) {
      this.viewId = viewId;
      this.titleResId = titleResId;
      this.messageResId = messageResId;
      this.scale = scale;
    }
  }

  public ShowcaseViews(Activity activity, OnShowcaseAcknowledged listener) {
    mActivity = activity;
    mListener = listener;
  }

  public void addView(ItemViewProperties properties) {
    mItems.add(properties);
  }

  public void show() {
    showItem(0);
  }

  private void showItem(final int index) {
    // Stops at once when show() is called on an empty list.
    if (index >= mItems.size()) {
      return;
    }
    ItemViewProperties item = mItems.get(index);
    // The target view is looked up only when its item is shown, so it must be in the activity's
    // layout by then.
    new ShowcaseView(mActivity, new ViewTarget(mActivity.findViewById(item.viewId)),
        mActivity.getText(item.titleResId), mActivity.getText(item.messageResId), item.scale,
        new OnShowcaseAcknowledged() {
          @Override
          public void onShowCaseAcknowledged(ShowcaseView showcaseView) {
            // Size is read at acknowledgement time. With three items, acknowledging index 0 or 1
            // shows the next one, and index 2 reaches the outer listener.
            if (index == mItems.size() - 1) {
              mListener.onShowCaseAcknowledged(showcaseView);
            } else {
              showItem(index + 1);
            }
          }
        }).show(mActivity);
  }
}
