package com.zenvivik.android.jude95;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter over a list of items, with header views before them and one footer after:
 * the "more" view while another page may come (showing it asks the OnLoadMoreListener for that
 * page), or the "no more" view at the end. Subclasses create the item holders.
 */
public abstract class EasyAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    /** A header: onCreateView gives its view, onBindView fills it. */
    public interface ItemView {
        View onCreateView(ViewGroup parent);

        void onBindView(View view);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /** View types of the footers; header i has TYPE_HEADER - i. */
    private static final int TYPE_MORE = -1, TYPE_NO_MORE = -2, TYPE_HEADER = -3;
    private final List<T> items = new ArrayList<T>();
    private final List<ItemView> headers = new ArrayList<ItemView>();
    private View moreView;
    private View noMoreView;
    private OnLoadMoreListener onLoadMoreListener;
    private View footer;
    /** Set by stopMore() until clear(). */
    private boolean noMore;
    /** Set while a page asked for has not come; EasyRecyclerView clears it when the network fails. */
    boolean loading;

    public EasyAdapter(Context context) {
    }

    public abstract BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType);

    public int getViewType(int position) {
        return 0;
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void addAll(Collection<? extends T> collection) {
        items.addAll(collection);
        // An empty page means the end
        setFooter(noMore || collection.isEmpty() ? noMoreView : moreView);
    }

    public void clear() {
        items.clear();
        noMore = false;
        setFooter(null);
    }

    /** Removes one item; the caller notifies the change. */
    public void remove(int position) {
        items.remove(position);
    }

    /** Removes the given item; the caller notifies the change. */
    public void remove(T item) {
        items.remove(item);
    }

    public void addHeader(ItemView header) {
        headers.add(header);
        notifyDataSetChanged();
    }

    public void setMore(View moreView, OnLoadMoreListener listener) {
        this.moreView = moreView;
        this.onLoadMoreListener = listener;
    }

    public void setNoMore(View noMoreView) {
        this.noMoreView = noMoreView;
    }

    public void stopMore() {
        noMore = true;
        setFooter(noMoreView);
    }

    /** Hides the footer, so no page is asked for until more items are added. */
    public void pauseMore() {
        setFooter(null);
    }

    private void setFooter(View footer) {
        this.footer = footer;
        loading = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return headers.size() + items.size() + (footer != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headers.size())
            return TYPE_HEADER - position;
        if (position == headers.size() + items.size())
            return footer == moreView ? TYPE_MORE : TYPE_NO_MORE;
        return getViewType(position - headers.size());
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType <= TYPE_HEADER)
            view = headers.get(TYPE_HEADER - viewType).onCreateView(parent);
        else if (viewType == TYPE_MORE)
            view = moreView;
        else if (viewType == TYPE_NO_MORE)
            view = noMoreView;
        else
            return OnCreateViewHolder(parent, viewType);
        // Extra views are single instances that may still sit in an old holder's place
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        if (view.getLayoutParams() == null)
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new BaseViewHolder<Object>(view) {
        };
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type <= TYPE_HEADER) {
            headers.get(position).onBindView(holder.itemView);
        } else if (type == TYPE_MORE) {
            if (!loading && onLoadMoreListener != null) {
                loading = true;
                // Posted, since the listener may change the list while it is being laid out
                holder.itemView.post(() -> onLoadMoreListener.onLoadMore());
            }
        } else if (type != TYPE_NO_MORE) {
            holder.bind(getItem(position - headers.size()));
        }
    }
}
