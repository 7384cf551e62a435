/*
 * Pages through a fixed list of ready-made views, using each view itself as the page key.
 */
package com.zenvivik.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewListPagerAdapter extends PagerAdapter {
	
	private ArrayList<View> views;
	
	public ViewListPagerAdapter(ArrayList<View> views) {
		super();
		this.views=views;
	}

	@Override
	public int getCount() {
		return views != null ? views.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The view is inserted at child index 0 and returned as its own key. isViewFromObject
		// checks that key by identity, and destroyItem detaches the view again.
		container.addView(views.get(position), 0);
		return views.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return (view == object);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;//返回NONE，使notifyDataSetChanged时页面重新创建
	}

}
