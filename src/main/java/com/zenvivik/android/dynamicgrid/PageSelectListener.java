/*
 * Callback receiving the paged grid and the index of the selected page.
 */
package com.zenvivik.android.dynamicgrid;

public interface PageSelectListener {
    void onPageSelected(PagedDragDropGrid viewgroup, int page);
}
