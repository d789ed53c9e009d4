package com.lanbefen.musicvideoplayer.widget;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.OrientationHelper$1;
import androidx.recyclerview.widget.OrientationHelper$2;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snap helper that picks its target from the visible children and the horizontal fling speed.
 */
public class SnapHelperOneByOne extends LinearSnapHelper {
    public OrientationHelper horizontalHelper;
    public OrientationHelper verticalHelper;

    @Override
    public int[] b(RecyclerView.LayoutManager layoutManager, View targetView) {
        // Index 0 holds the horizontal offset and index 1 the vertical. An axis whose check on the
        // layout manager is false stays 0.
        int[] out = new int[2];
        if (layoutManager.e()) {
            // Each helper is created once and then reused, so a later layout manager still gets
            // the helper built for the first one.
            if (this.horizontalHelper == null) {
                this.horizontalHelper = new OrientationHelper$1(layoutManager);
            }
            OrientationHelper orientationHelper = this.horizontalHelper;
            out[0] = orientationHelper.e(targetView) - orientationHelper.k();
        } else {
            out[0] = 0;
        }
        if (layoutManager.f()) {
            if (this.verticalHelper == null) {
                this.verticalHelper = new OrientationHelper$2(layoutManager);
            }
            OrientationHelper orientationHelper = this.verticalHelper;
            out[1] = orientationHelper.e(targetView) - orientationHelper.k();
        } else {
            out[1] = 0;
        }
        return out;
    }

    @Override
    public View d(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof LinearLayoutManager) {
            OrientationHelper helper;
            if (layoutManager.e()) {
                if (this.horizontalHelper == null) {
                    this.horizontalHelper = new OrientationHelper$1(layoutManager);
                }
                helper = this.horizontalHelper;
            } else {
                if (this.verticalHelper == null) {
                    this.verticalHelper = new OrientationHelper$2(layoutManager);
                }
                helper = this.verticalHelper;
            }
            return findVisibleSnapView(layoutManager, helper);
        }
        return super.d(layoutManager);
    }

    @Override
    public void a(RecyclerView recyclerView) {
        super.a(recyclerView);
    }

    @Override
    public int e(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        // Returns -1 when the manager gives no scroll vector or d finds no current view.
        if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
            return -1;
        }
        View currentView = d(layoutManager);
        if (currentView == null) {
            return -1;
        }
        LinearLayoutManager manager = (LinearLayoutManager) layoutManager;
        int firstVisibleChild = manager.i1();
        int lastVisibleChild = manager.k1();
        int centerBasedFirst = layoutManager.Q(currentView);
        int centerBasedLast = lastVisibleChild;
        // the target position depends on the horizontal fling velocity
        if (velocityX > 400) {
            firstVisibleChild = centerBasedLast;
        } else if (velocityX >= 400) {
            firstVisibleChild = centerBasedFirst;
        }
        if (firstVisibleChild == -1) {
            return -1;
        } else {
            return firstVisibleChild;
        }
    }

    public final View findVisibleSnapView(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.d(layoutManager);
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int firstVisiblePos = linearLayoutManager.i1();
        // Returns null when i1() is -1 or j1() equals I() - 1.
        if (firstVisiblePos == -1 || linearLayoutManager.j1() == layoutManager.I() - 1) {
            return null;
        }
        View firstChild = layoutManager.t(firstVisiblePos);
        // snap to the first child only while at least half of it is visible
        if (helper.b(firstChild) < helper.c(firstChild) / 2 || helper.b(firstChild) <= 0) {
            if (linearLayoutManager.j1() == layoutManager.I() - 1) {
                return null;
            }
            return layoutManager.t(firstVisiblePos + 1);
        }
        return firstChild;
    }
}
