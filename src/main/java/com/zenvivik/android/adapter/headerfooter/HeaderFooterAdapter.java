/*
 * Wraps another RecyclerView.Adapter and places fixed header views before its items and footer
 * views after them. Positions 0 to headers-1 are headers, the next block is the wrapped adapter's
 * items shifted by the header count, and the rest are footers. Each header or footer has its own
 * view type, which onCreateViewHolder maps back to the stored view. Through SpanUtils, grid and
 * staggered layouts let headers and footers fill a whole row.
 */
package com.zenvivik.android.adapter.headerfooter;

import android.support.v4.util.SparseArrayCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

public class HeaderFooterAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // 用于存放HeaderView的集合
    private SparseArrayCompat<View> headers;

    // 用于存放FooterView的集合
    private SparseArrayCompat<View> footers;

    /**
     * Header types start at 100000 and footer types at 200000. The wrapped adapter's own view
     * types must stay out of these ranges, or onCreateViewHolder returns a header or footer view
     * for them.
     */
    private static final int BASE_HEADER_VIEW_TYPE = 100000;
    private static final int BASE_FOOTER_VIEW_TYPE = 200000;


    /**
     * 被包装的 RecyclerView.Adapter
     */
    private RecyclerView.Adapter wrappedAdapter;


    public HeaderFooterAdapter(RecyclerView.Adapter adapter){
        headers = new SparseArrayCompat<>();
        footers = new SparseArrayCompat<>();
        wrappedAdapter = adapter;
    }


    // 按viewType创建ViewHolder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //将WrapperViewHolder作为HeaderView与FooterView的容器
        if(headers.get(viewType) != null){
            // Header and footer views are built by the caller and only wrapped here, and they are
            // never bound.
            return WrapperViewHolder.create(parent.getContext(), headers.get(viewType));
        }else if(footers.get(viewType) != null){
            return WrapperViewHolder.create(parent.getContext(), footers.get(viewType));
        }
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }


    /**
     * 返回viewType，用于区分HeaderView、FooterView与被包装的条目
     */
    @Override
    public int getItemViewType(int position) {

        // Take 2 headers, 5 items and 1 footer. Position 1 gives headers.keyAt(1) = 100001, and
        // position 4 asks the wrapped adapter for its position 2. Position 7 gives footer index 7
        // - 2 - 5 = 0, which is type 200000. keyAt lines up with position because keys are only
        // ever added in increasing order.
        return isHeaderPosition(position) ? headers.keyAt(position) :
                isFooterPosition(position) ? footers.keyAt(position - getHeaderCount() - getWrappedItemCount())
                        : wrappedAdapter.getItemViewType(position - getHeaderCount());
    }


    private int getWrappedItemCount() {
        return wrappedAdapter.getItemCount();
    }


    // 只为被包装的条目绑定数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer views arrive fully built, so only wrapped positions are bound, shifted
        // back by the header count.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        }
        wrappedAdapter.onBindViewHolder(holder, position-getHeaderCount());
    }


    // 条目总数
    @Override
    public int getItemCount() {
        return getHeaderCount()  + getFooterCount() + getWrappedItemCount();
    }


    // HeaderView与FooterView在网格布局中占满一整行
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {

        SpanUtils.setupSpanLookup(wrappedAdapter, recyclerView, new SpanUtils.SpanSizeProvider() {
            @Override
            public int getSpanSize(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup spanSizeLookup, int position) {

                int viewType = HeaderFooterAdapter.this.getItemViewType(position);
                // Headers and footers take layoutManager.getSpanCount(). Other positions use the earlier
                // lookup, or 1 if there was none.
                return headers.get(viewType) != null ?  layoutManager.getSpanCount() :
                        footers.get(viewType) != null ? layoutManager.getSpanCount() :
                                spanSizeLookup != null ? spanSizeLookup.getSpanSize(position) : 1;
            }
        });
    }

    // HeaderView与FooterView在瀑布流布局中占满一整行
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {


        // Every holder, header and footer ones included, is forwarded to the wrapped adapter
        // before the full-span check.
        wrappedAdapter.onViewAttachedToWindow(holder);
        int position = holder.getLayoutPosition();
        if(isHeaderPosition(position) || isFooterPosition(position)){
            SpanUtils.setFullSpan(holder);
        }
    }


    private boolean isHeaderPosition(int position) {
        return position < getHeaderCount();
    }


    private boolean isFooterPosition(int position) {
        return position >= getHeaderCount() + getWrappedItemCount();
    }


    public void addHeader(View view) {
        // The key is the base plus the current count, so the first header gets 100000 and the
        // second 100001. Nothing here notifies the RecyclerView, so views added after attachment
        // appear only after a data-change notification.
        headers.put(BASE_HEADER_VIEW_TYPE + headers.size(),view);
    }


    public void addFooter(View view) {
        footers.put(BASE_FOOTER_VIEW_TYPE + footers.size(), view);
    }


    public int getHeaderCount() {
        return headers.size();
    }


    public int getFooterCount() {
        return footers.size();
    }
}
