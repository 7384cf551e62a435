/*
 * Installs a GridLayoutManager span lookup that defers to a SpanSizeProvider, and marks
 * staggered-grid items as full-span. setupSpanLookup first lets the wrapped adapter attach and set
 * its own lookup. It then captures that lookup and passes it to the provider on every query, so
 * the provider can fall back to it.
 */
package com.zenvivik.android.adapter.headerfooter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

public class SpanUtils {


    public static void setupSpanLookup(RecyclerView.Adapter adapter, RecyclerView recyclerView,
                                       final SpanSizeProvider provider){

        // 先交给被包装的Adapter处理
        adapter.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Other layout managers get no lookup, and only the wrapped adapter's attach call takes
        // effect.
        if(layoutManager instanceof GridLayoutManager){
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
            final GridLayoutManager.SpanSizeLookup spanSizeLookup = gridLayoutManager.getSpanSizeLookup();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return provider.getSpanSize(gridLayoutManager, spanSizeLookup, position);
                }
            });
            gridLayoutManager.setSpanCount(gridLayoutManager.getSpanCount());
        }
    }


    /**
     * Holders whose layout params are not StaggeredGridLayoutManager.LayoutParams are left unchanged.
     */
    public static void setFullSpan(RecyclerView.ViewHolder holder){

        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        if(layoutParams != null && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams){
            ((StaggeredGridLayoutManager.LayoutParams) layoutParams).setFullSpan(true);
        }

    }


    /**
     * Receives the grid, the lookup that was in place before wrapping, and the adapter position,
     * and returns the number of spans that position takes.
     */
    public interface SpanSizeProvider {
        int getSpanSize(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup spanSizeLookup, int position);
    }

}
