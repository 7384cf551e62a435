/*
 * Shared base for fragments. onCreateView inflates the subclass's layout, looks up an optional
 * back button and title, then calls initViews and initContent in that order, so the empty and
 * failed views are bound before subclass setup runs. onActivityCreated wires the back button to
 * pop the fragment stack, and wires the failed-to-load view to hide itself and call onRetry(0).
 * Subclasses share one Subscription, the paging fields and a loaded flag, and onDestroy releases
 * the subscription.
 */
package com.zenvivik.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.FragmentStackActivity;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;

import rx.Subscription;

/**
 * 功能： Fragment公共父类，定义了基本的信息原型，以便其他子类给予实现，并在fragment中做一些公共操作
 *
 */

public abstract class BaseFragment extends Fragment {
    /**
     * onDestroy() calls unsubscribe() on it only when non-null, so subclasses may leave it unset.
     */
    protected Subscription subscription;
    protected ImageView backButton;
    protected TextView titleText;

    protected LinearLayout emptyView;
    protected ImageView emptyImage;
    protected TextView emptyTitleText;
    protected TextView emptySubText;
    protected LinearLayout failedToLoadView;

    protected Mresult result = new Mresult();

    /**
     * While this is false, showFailed(1) reveals the failed view. Once a subclass sets it to true,
     * later failures leave the loaded content in place.
     */
    protected boolean loaded = false;

    protected int pageIndex = 0;
    protected int pageSize = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(getLayoutId(), container, false);
        // findViewById returns null when the layout lacks the id; onActivityCreated() checks for null before use.
        backButton = (ImageView) root.findViewById(R.id.iv_back);
        titleText = (TextView) root.findViewById(R.id.tv_title_text);
        initViews(root);
        initContent(root, savedInstanceState);
        return root;
    }



    protected abstract int getLayoutId();

    protected abstract void initContent(View root, Bundle savedInstanceState);

    /**
     * An override that skips super leaves emptyView and the other fields null, so showEmpty and
     * showFailed would then throw NullPointerException.
     */
    protected void initViews(View root) {
        emptyTitleText = (TextView) root.findViewById(R.id.empty_text1);
        emptySubText = (TextView) root.findViewById(R.id.empty_text2);
        emptyView = (LinearLayout) root.findViewById(R.id.empty_view);
        emptyImage = (ImageView) root.findViewById(R.id.empty_img);
        failedToLoadView = (LinearLayout) root.findViewById(R.id.failed_to_load);
    }

    protected void showEmpty(Context context, int imageId, String title, String
            subText) {
        // Unlike onActivityCreated, this method does not null-check its views, so the layout must
        // contain all four empty-state ids before it is called.
        emptyView.setVisibility(View.VISIBLE);
        ImageLoader2.loadImage(imageId, emptyImage, context);
        emptyTitleText.setText(title);
        emptySubText.setText(subText);
    }

    protected void showFailed(int state) {
        // Acts only for state 1 and only before a successful load. For example, showFailed(1) with
        // loaded false shows the view, while showFailed(0), or any state with loaded true, does
        // nothing.
        if (!loaded && state == 1) {
            failedToLoadView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        if (subscription != null) subscription.unsubscribe();
        // Unsubscribing before the framework's teardown stops pending Rx callbacks from reaching
        // this fragment after it is destroyed.
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        if (failedToLoadView != null) {
            failedToLoadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view hides itself before the retry, so a retry that fails again can show
                    // it afresh through showFailed.
                    failedToLoadView.setVisibility(View.GONE);
                    // Passes 0 as the retry count. The base onRetry ignores the count, so its use
                    // is up to subclasses.
                    onRetry(0);
                }
            });
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Throws ClassCastException unless getActivity() returns a FragmentStackActivity.
     */
    protected void goBack() {
        ((FragmentStackActivity) getActivity()).popFragment();
    }

    /**
     * Empty by default, so unless a subclass overrides it, tapping the failed view only hides that
     * view.
     */
    protected void onRetry(int retryTimes) {

    }

}
