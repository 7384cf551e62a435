/*
 * Holds a ready-made header or footer view as a RecyclerView row and keeps its context and root
 * view. The view cache starts empty, and create is a plain factory over the constructor.
 */
package com.zenvivik.android.adapter.headerfooter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

public class WrapperViewHolder extends RecyclerView.ViewHolder {


    private Context context;
    private View rootView;
    private SparseArray<View> viewCache;


    public WrapperViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        this.rootView = itemView;
        viewCache = new SparseArray<View>();
    }


    public static WrapperViewHolder create(Context context, View itemView) {
        return new WrapperViewHolder(context, itemView);
    }


}
