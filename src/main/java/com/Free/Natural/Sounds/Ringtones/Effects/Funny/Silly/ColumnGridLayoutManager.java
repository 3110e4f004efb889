/*
 * Picks a grid column count for a RecyclerView so that, on screens ScreenUtils reports as large,
 * each column stays close to the screen width divided by the requested count. The view is held
 * weakly only while it is attached to a window, and attaching triggers a recount. If the view has
 * no width yet, a one-shot global-layout listener redoes the count after layout. Overriding
 * setSpanCount keeps the local spanCount field in step with every change.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    // Will use the column width range that has the minimum diff from the target columns width
    // (window width divided by intended column number)
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * The value last passed to setSpanCount, used as the starting count whenever the span is
     * recomputed.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Minimize the diff from the target column width
    protected final int computeSpanCount(int maxSpan) {
        RecyclerView rv = recyclerView.get();
        if(rv == null)
            return maxSpan;
        if(rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
        } else if(ScreenUtils.isLargeScreen(rv.getContext()))
        {   int minSpan = maxSpan, minDiff = Integer.MAX_VALUE;
            Context context = rv.getContext();
            int w = rv.getWidth();
            int screenWidth = ScreenUtils.getScreenWidth(context);
            int targetSpanSize = screenWidth / maxSpan;
            final int minOptions = 9; // Making sure that the loop always ends, even if a new min diff is never found
            int prevDiff = Integer.MAX_VALUE;
            for (int i = 0; i < minOptions; i++) {
                int span = maxSpan + i;
                int spanSize = w / span;
                int diff = Math.abs(spanSize - targetSpanSize);
                if(diff < minDiff) {
                    minSpan = span;
                    minDiff = diff;
                } else if(diff > prevDiff){
                    return minSpan;
                }
                prevDiff = diff;
            }
            return minSpan;
        } else {
            return maxSpan;
        }
        return maxSpan;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) this.recyclerView.getLayoutManager())
                    .setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
