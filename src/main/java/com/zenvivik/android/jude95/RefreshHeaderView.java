/*
 * Header view for the pull-to-refresh frame: it inflates a layout with a title, background and
 * circular progress bar, then reacts to the frame's callbacks. While the user pulls,
 * onUIPositionChange lengthens or shortens the progress arc in step with finger movement, feeds
 * the pull percent to the activity's calculatePullOffset, and swaps the title text when the
 * refresh threshold is crossed. onUIRefreshBegin starts the spinner, onUIRefreshComplete stops it,
 * and onUIReset hides the bar and restores the starting arc. The pull flags, lastOffset and
 * progressFraction carry state from one callback to the next.
 */
package com.zenvivik.android.jude95;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;

import java.text.SimpleDateFormat;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

public class RefreshHeaderView extends FrameLayout implements PtrUIHandler {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Context context;
    /*-------------------header--------------------------*/
    private LinearLayout bgLayout;
    private TextView titleView;
    private TextView lastUpdateView;
    private CircleProgressBar progressBar;

    private String headerText;
    /**
     * Only overwritten with non-null values, so once set it stays. While it is null, pulls skip
     * calculatePullOffset and onUIRefreshBegin forces the bar visible.
     */
    private ForumDetailActivity activity;
    private boolean isRefreshing;

    /*-------------------progress--------------------------*/
    private ProgressDrawable progressDrawable;

    /*------------------数据--------------------------------*/
    private int maxHeight = 150;
    private long lastUpdateTime = -1;
    /**
     * Running value passed back into calculatePullOffset on every position change during a pull;
     * reset to 0 when a refresh begins.
     */
    private float offsetCoefficient = 0.0f;
    /**
     * Set by onUIRefreshPrepare and cleared by onUIRefreshBegin; gates the calculatePullOffset
     * call.
     */
    private boolean isPullingDown = false;
    /**
     * Also cleared the first time a position change arrives with the finger lifted.
     */
    private boolean wasPulled = false;
    /**
     * Previous lastPosY seen by onUIPositionChange; its difference from the new value gives the
     * direction and size of each step.
     */
    private int lastOffset = 0;
    /**
     * Current end of the progress arc's trim; 0 means no pull step has been applied yet.
     */
    private float progressFraction = 0;

    public RefreshHeaderView(Context context) {
        super(context);
        this.context = context;
        initViews(null);
    }

    protected void initViews(AttributeSet attrs) {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh, this);
        titleView = (TextView) header.findViewById(R.id.ptr_classic_header_rotate_view_header_title);
        lastUpdateView = (TextView) header.findViewById(R.id
                .ptr_classic_header_rotate_view_header_last_update);
        bgLayout = (LinearLayout)header.findViewById(R.id.ptr_classic_header_rotate_view_header_bg);
        progressBar = (CircleProgressBar) header.findViewById(R.id
                .ptr_classic_header_rotate_view_header_last_loading);
        progressBar.setColorSchemeResources(R.color.newblue,
                R.color.newred);
        progressDrawable = progressBar.getProgressDrawable();
        // Stopped so the arc stays still until a refresh actually begins.
        progressDrawable.stop();
        // The reset handler onUIReset() restores this same 0.29 to 0.31 trim, and pulling grows the end
        // from 0.29.
        progressDrawable.setTrim((float) 0.29,(float) 0.31);
    }

    /*
    * 当view从window中删除的时候
    *
    * */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setHeaderInfo(String title, ForumDetailActivity activity,int colorId) {
        this.headerText = title;
        if (activity != null) {
            this.activity = activity;
        }
        // colorId must be a color resource id; a transparent background switches the title and
        // spinner colors to white so they remain visible.
        bgLayout.setBackgroundColor(context.getResources().getColor(colorId));
        if(colorId == R.color.transparent) {
            titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.white));
            progressBar.setColorSchemeResources(R.color.white);
        }
    }

    // Header reset to its idle state
    @Override
    public void onUIReset(PtrFrameLayout ptrFrame) {
        isRefreshing = true;
        progressBar.setVisibility(GONE);
        // Resetting lastOffset and progressFraction with the trim means the next pull grows the
        // arc again from 0.29.
        progressDrawable.setTrim((float)0.29,(float)0.31);
        lastOffset = 0;
        progressFraction = 0;
    }

    // Pull gesture is about to start
    @Override
    public void onUIRefreshPrepare(PtrFrameLayout ptrFrame) {
        progressBar.setVisibility(VISIBLE);
        isRefreshing = true;
        titleView.setVisibility(VISIBLE);
        titleView.setText("下拉刷新");
        isPullingDown = true;
        wasPulled = true;
    }

    // Refresh has begun
    @Override
    public void onUIRefreshBegin(final PtrFrameLayout ptrFrame) {
        progressDrawable.stop();
        // Stopping first makes the animation restart from its beginning even if it was still
        // running.
        progressDrawable.start();
        isRefreshing = false;

        titleView.setVisibility(VISIBLE);
        titleView.setText("正在努力加载");

        isPullingDown = false;
        wasPulled = false;
        offsetCoefficient = 0;
        // With an activity set, the bar keeps the visibility that onUIRefreshPrepare gave it.
        if (activity == null) {
            progressBar.setVisibility(VISIBLE);
        }
    }

    // Refresh has completed
    @Override
    public void onUIRefreshComplete(final PtrFrameLayout ptrFrame) {
        titleView.setVisibility(VISIBLE);
        progressDrawable.stop();
    }

    // Header position changed while pulling or scrolling back
    @Override
    public void onUIPositionChange(final PtrFrameLayout ptrFrame, boolean isUnderTouch, byte status, final PtrIndicator ptrIndicator) {

        final int mOffsetToRefresh = ptrFrame.getOffsetToRefresh();
        final int currentPos = ptrIndicator.getCurrentPosY();
        final int lastPos = ptrIndicator.getLastPosY();
        final float scrollF80p = ptrIndicator.getCurrentPercent();

        if (isPullingDown && activity != null) {
            offsetCoefficient = activity.calculatePullOffset(scrollF80p, offsetCoefficient);
        }

        // Only positions strictly between 28 dp and 120 dp move the arc, while each step is
        // divided by 120 raw pixels. Example: lastOffset 100 px, lastPos 150 px, fraction 0 gives
        // 0.29 + 50/120 ≈ 0.707. Moving back to 130 px then gives 0.707 − 20/120 ≈ 0.54.
        if (lastPos < ActivityNavigator.dpToPx(context, 120) && lastPos > ActivityNavigator.dpToPx(context, 28)) {
            if (lastOffset < lastPos) {
                if (progressFraction == 0) {
                    progressFraction = (float) 0.29;
                }
                progressFraction += (lastPos - lastOffset) / (float)120;
                progressDrawable.setTrim((float)0.29,progressFraction);
            } else {
                progressFraction -= (lastOffset - lastPos) / (float)120;
                progressDrawable.setTrim((float)0.29,progressFraction);
            }
        }

        // Updated on every callback, even outside the window, so re-entering the window only
        // counts movement from the latest position.
        lastOffset = lastPos;

        if (!isUnderTouch && wasPulled) {
            if (activity != null) {

            }
            wasPulled = false;
        }

        // status 2: the frame is in its prepare state
        if (currentPos < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            if (isUnderTouch && status == 2) {
                showRefreshHint(ptrFrame);
            }
        } else if (currentPos > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            if (isUnderTouch && status == 2) {
                showReleaseHint(ptrFrame);
            }
        }
    }

    private void showReleaseHint(PtrFrameLayout frame) {
        // In pull-to-refresh mode the title is left as it is; otherwise it switches to the release
        // prompt.
        if (frame.isPullToRefresh()) {

        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText("松开看看");
        }
    }

    private void showRefreshHint(PtrFrameLayout frame) {
        titleView.setVisibility(VISIBLE);
        titleView.setText("下拉刷新");
    }
}
