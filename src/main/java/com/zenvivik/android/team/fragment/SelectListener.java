/*
 * Callback for a name pick and a details pick by group and child.
 */
package com.zenvivik.android.team.fragment;

public interface SelectListener {
	public void onNameSelected(String groupPosition, int childPosition);
	public void onDetailsSelected(int groupPosition, int childPosition,
			int type, String name);

}
