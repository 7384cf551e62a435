/*
 * Callback contract for a view being attached, clicked with an EasyAdapter load-more listener, a
 * page being selected, and loading starting and ending.
 */
package com.zenvivik.android.jude95;

import android.view.View;

public interface ViewActionListener {

    public void onViewAttached(View view);

    public void onViewClicked(View view, EasyAdapter.OnLoadMoreListener listener);

    public void onPageSelected(int position);

    public void onLoadStart();

    public void onLoadEnd();
}
