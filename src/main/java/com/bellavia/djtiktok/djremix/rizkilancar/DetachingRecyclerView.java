/*
 * Releases the adapter once the view leaves the window by swapping in a null adapter after the
 * normal detach work. The three constructors only forward to RecyclerView, so the view can be
 * built in code or inflated from layout XML.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views, so none stay attached after
        // the adapter is gone.
        swapAdapter(null, true);
    }

}
