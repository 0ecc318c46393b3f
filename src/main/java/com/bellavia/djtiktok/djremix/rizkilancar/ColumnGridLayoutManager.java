/*
 * Grid layout manager that, when adaptive columns are on, raises the span count so each column
 * comes close to a target width. On attach it keeps a weak reference to its RecyclerView and
 * recalculates from the count it was built with. If the view has no width yet, a one-shot layout
 * listener repeats the calculation after layout.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirror of the span count last set, kept in step by setSpanCount.
     */
    protected int spanCount;
    private final int baseSpanCount;
    /**
     * Weak so the manager does not keep the view alive; cleared on detach, after which
     * calculateSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * Tries counts from currentSpanCount up to currentSpanCount + 8 and keeps the one whose column
     * width (width / count) is nearest the target, base width / currentSpanCount, stopping once
     * the difference grows; the result is never below the input. Example: width 1080, base 720,
     * current 2 gives target 360; count 2 gives 540, 3 gives 360, 4 gives 270 and breaks, so 3.
     */
    protected final int calculateSpanCount(int currentSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) return currentSpanCount;
        if (recyclerView.getWidth() == 0) {
            // not laid out yet: recalculate once the layout pass is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return currentSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (DisplayUtils.useAdaptiveColumns(context)) {
            final int width = recyclerView.getWidth();
            final int targetColWidth = DisplayUtils.getBaseWidth(context) / currentSpanCount;
            int newSpanCount = currentSpanCount;
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            for (int n = 0; n < 9; ++n) {
                int countN = n + currentSpanCount;
                int widthN = width / countN;
                int diffN = Math.abs(widthN - targetColWidth);
                if (diffN < minDiff) {
                    minDiff = diffN;
                    newSpanCount = countN;
                } else if (diffN > lastDiff) {
                    break;
                }
                lastDiff = diffN;
            }
            return newSpanCount;
        } else {
            return currentSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Recomputed on each attach, starting from the count it was made with.
        setSpanCount(calculateSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Removes itself before recalculating, so it runs once per registration, and a width still at
     * 0 registers a fresh one; removeOnGlobalLayoutListener exists from Jelly Bean on, so older
     * versions use the earlier name.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(baseSpanCount));
        }
    }
}
