package com.zenvivik.android.adapter.headerfooter;

import android.support.v4.g.l;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ak;
import android.view.View;
import android.view.ViewGroup;

public class HeaderFooterAdapter<T> extends RecyclerView.a_2<RecyclerView.v> {

    // 用于存放HeaderView的集合
    private l<View> headers;

    // 用于存放FooterView的集合
    private l<View> footers;

    /**
     * The n-th header gets view type 100000+n and the n-th footer 200000+n. Headers are matched
     * first, then footers. A wrapped view type equal to one of these keys is built as that header
     * or footer instead.
     */
    private static final int BASE_HEADER_VIEW_TYPE = 100000;
    private static final int BASE_FOOTER_VIEW_TYPE = 200000;


    /**
     * 被包装的 RecyclerView.a_2
     */
    private RecyclerView.a_2 wrappedAdapter;


    public HeaderFooterAdapter(RecyclerView.a_2 adapter){
        headers = new l<>();
        footers = new l<>();
        wrappedAdapter = adapter;
    }


    // 按viewType创建ViewHolder
    @Override
    public RecyclerView.v a(ViewGroup parent, int viewType) {

        //将WrapperViewHolder作为HeaderView与FooterView的容器
        if(headers.a(viewType) != null){
            return WrapperViewHolder.create(parent.getContext(), headers.a(viewType));
        }else if(footers.a(viewType) != null){
            return WrapperViewHolder.create(parent.getContext(), footers.a(viewType));
        }
        return wrappedAdapter.a(parent, viewType);
    }


    /**
     * 返回viewType，用于区分HeaderView、FooterView与被包装的条目
     */
    @Override
    public int a(int position) {

        // Rows run headers, then wrapped items, then footers. With 2 headers and 5 items, 0–1 are
        // headers, 2–6 map to wrapped 0–4, and 7 onward map to footers from 0.
        return isHeaderPosition(position) ? headers.d(position) :
                isFooterPosition(position) ? footers.d(position - getHeaderCount() - getWrappedItemCount())
                        : wrappedAdapter.a(position - getHeaderCount());
    }


    private int getWrappedItemCount() {
        return wrappedAdapter.a();
    }


    // 只为被包装的条目绑定数据
    @Override
    public void a(RecyclerView.v holder, int position) {
        // Header and footer views arrive already built, so nothing is bound.
        if (isHeaderPosition(position) || isFooterPosition(position)) {
            return;
        }
        wrappedAdapter.a(holder, position-getHeaderCount());
    }


    // 条目总数
    @Override
    public int a() {
        return getHeaderCount()  + getFooterCount() + getWrappedItemCount();
    }


    // HeaderView与FooterView在网格布局中占满一整行
    @Override
    public void a(RecyclerView recyclerView) {

        SpanUtils.setupSpanLookup(wrappedAdapter, recyclerView, new SpanUtils.SpanSizeProvider() {
            @Override
            public int getSpanSize(ak layoutManager, ak.c_2 spanSizeLookup, int position) {

                int viewType = HeaderFooterAdapter.this.a(position);
                // Headers and footers take layoutManager.c(). Other positions use the earlier
                // lookup, or 1 if there was none.
                return headers.a(viewType) != null ?  layoutManager.c() :
                        footers.a(viewType) != null ? layoutManager.c() :
                                spanSizeLookup != null ? spanSizeLookup.a(position) : 1;
            }
        });
    }

    // HeaderView与FooterView在瀑布流布局中占满一整行
    @Override
    public void c(RecyclerView.v holder) {


        wrappedAdapter.c(holder);
        int position = holder.e();
        // The wrapped adapter is called before the position check, for every holder.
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
        // Keys come from the current count. Nothing here removes entries, so keys stay unique.
        // Adding does not notify the list.
        headers.b(BASE_HEADER_VIEW_TYPE + headers.b(),view);
    }


    public void addFooter(View view) {
        footers.b(BASE_FOOTER_VIEW_TYPE + footers.b(), view);
    }


    public int getHeaderCount() {
        return headers.b();
    }


    public int getFooterCount() {
        return footers.b();
    }
}
