/*
 * Snaps a RecyclerView so that an item's leading edge lines up with the start of the padded area,
 * and lands a fling on an item that is already visible. findSnapView and findVisibleSnapView
 * choose the item to align as scrolling settles, calculateDistanceToFinalSnap gives the pixels
 * needed to move it there, and findTargetSnapPosition picks the adapter position for a fling. Each
 * OrientationHelper field is created the first time its axis is needed and then reused.
 */
package com.lanbefen.musicvideoplayer.widget;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class SnapHelperOneByOne extends LinearSnapHelper {
    public OrientationHelper horizontalHelper;
    public OrientationHelper verticalHelper;

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            if (this.horizontalHelper == null) {
                this.horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            }
            OrientationHelper orientationHelper = this.horizontalHelper;
            // Aligns start edges rather than centres. For example, a padding of 16 and a decorated
            // start of 116 give 100, so the list scrolls forward 100 pixels; an axis the manager
            // cannot scroll gets 0.
            out[0] = orientationHelper.getDecoratedStart(targetView) - orientationHelper.getStartAfterPadding();
        } else {
            out[0] = 0;
        }
        if (layoutManager.canScrollVertically()) {
            if (this.verticalHelper == null) {
                this.verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            OrientationHelper orientationHelper = this.verticalHelper;
            out[1] = orientationHelper.getDecoratedStart(targetView) - orientationHelper.getStartAfterPadding();
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Linear managers use the start-edge search below, and other managers fall back to
        // LinearSnapHelper's own choice.
        if (layoutManager instanceof LinearLayoutManager) {
            OrientationHelper helper;
            if (layoutManager.canScrollHorizontally()) {
                if (this.horizontalHelper == null) {
                    this.horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
                }
                helper = this.horizontalHelper;
            } else {
                if (this.verticalHelper == null) {
                    this.verticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
                }
                helper = this.verticalHelper;
            }
            return findVisibleSnapView(layoutManager, helper);
        }
        return super.findSnapView(layoutManager);
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Returns -1 when the manager gives no scroll vector or findSnapView finds no current view.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return -1;
        }
        View currentView = findSnapView(layoutManager);
        if (currentView == null) {
            return -1;
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        // Only velocityX is read. Above 400 the target is the last visible item, exactly 400 keeps
        // the snap view, and anything lower, including zero and leftward flings, gives the first
        // visible item. For example, with items 3 to 5 visible and item 4 as the snap view,
        // velocityX 900 gives 5, 400 gives 4 and -900 gives 3.
        int firstVisibleChild = manager.findFirstVisibleItemPosition();
        int lastVisibleChild = manager.findLastVisibleItemPosition();
        int centerBasedFirst = layoutManager.getPosition(currentView);
        // the target position depends on the horizontal fling velocity
        if (velocityX > 400) {
            firstVisibleChild = lastVisibleChild;
        } else if (velocityX >= 400) {
            firstVisibleChild = centerBasedFirst;
        }
        // -1 is RecyclerView.NO_POSITION, which tells SnapHelper that it has no fling target.
        if (firstVisibleChild == -1) {
            return -1;
        } else {
            return firstVisibleChild;
        }
    }

    public final View findVisibleSnapView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            // Managers that are not linear use LinearSnapHelper's centre-based search.
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstVisiblePos = linearLayoutManager.findFirstVisibleItemPosition();
        // Returns null when no item is visible or the last item is fully visible.
        if (firstVisiblePos == -1 || linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
            return null;
        }
        // getDecoratedEnd is measured from the parent's start edge. For a 300-pixel item, an end
        // of 120 is under half (150), so the next item is chosen, while an end of 200 keeps the
        // first item.
        View firstChild = layoutManager.findViewByPosition(firstVisiblePos);
        // snap to the first child only while at least half of it is visible
        if (helper.getDecoratedEnd(firstChild) < helper.getDecoratedMeasurement(firstChild) / 2 || helper.getDecoratedEnd(firstChild) <= 0) {
            if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                return null;
            }
            return layoutManager.findViewByPosition(firstVisiblePos + 1);
        }
        return firstChild;
    }
}
