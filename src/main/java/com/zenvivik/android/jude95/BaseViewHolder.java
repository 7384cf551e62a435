/*
 * RecyclerView holder for items of type M, built from an existing view or inflated from a layout;
 * subclasses override the empty bind to fill the view.
 */
package com.zenvivik.android.jude95;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseViewHolder<M> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {
        super(view);
    }


    public BaseViewHolder(ViewGroup parent, int layout) {
        // Inflating with attachToRoot false lets the parent supply layout params while
        // RecyclerView attaches the row itself.
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    public void bind(M t) {
    }

    protected <T extends View> T findView(int id) {
        return (T) itemView.findViewById(id);
    }
}
