package com.zenvivik.android.adapter.headerfooter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ak;
import android.support.v7.widget.ba;
import android.view.ViewGroup;

public class SpanUtils {


    public static void setupSpanLookup(RecyclerView.a_2 adapter, RecyclerView recyclerView,
                                       final SpanSizeProvider provider){

        // 先交给被包装的Adapter处理
        adapter.a(recyclerView);
        RecyclerView.h layoutManager = recyclerView.getLayoutManager();

        if(layoutManager instanceof ak){
            final ak gridLayoutManager = (ak)layoutManager;
            // The wrapped adapter's hook ran just above, so any lookup it installed is captured
            // here. This fallback may be null, and the provider handles that.
            final ak.c_2 spanSizeLookup = gridLayoutManager.b();
            // Replaces the lookup for every position. Non-header rows still reach the captured
            // fallback through the provider.
            gridLayoutManager.a(new ak.c_2() {
                @Override
                public int a(int position) {
                    return provider.getSpanSize(gridLayoutManager, spanSizeLookup, position);
                }
            });
            gridLayoutManager.a(gridLayoutManager.c());
        }
    }


    /**
     * Holders whose layout params are not ba.b_2 are left unchanged.
     */
    public static void setFullSpan(RecyclerView.v holder){

        ViewGroup.LayoutParams layoutParams = holder.a.getLayoutParams();
        if(layoutParams != null && layoutParams instanceof ba.b_2){
            ((ba.b_2) layoutParams).a(true);
        }

    }


    public interface SpanSizeProvider {
        int getSpanSize(ak layoutManager, ak.c_2 spanSizeLookup, int position);
    }

}
