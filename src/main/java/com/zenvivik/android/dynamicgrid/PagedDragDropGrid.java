package com.zenvivik.android.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.zenvivik.android.activity.MyHomePage;
import com.zenvivik.android.appwidget.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * The forum cards of a ForumPageGrid in side-by-side pages of two columns. A swipe turns the page.
 * A long press picks a card up: dropped on another card of the page the two swap, dropped on the
 * left or right edge it moves to the page beside. The placeholder and the two head cards stay put.
 */
public class PagedDragDropGrid extends HorizontalScrollView {
    private final DragDropGrid grid;
    private ForumPageGrid adapter;
    private MyHomePage activity;
    private int currentPage;
    private int downScrollX;

    public PagedDragDropGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        grid = new DragDropGrid(context);
        addView(grid);
    }

    public void bind(ForumPageGrid adapter, ScrollView scrollView, MyHomePage activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    public DragDropGrid getDragDropGrid() {
        return grid;
    }

    /** Builds the cards again from the adapter. */
    public void refresh() {
        grid.build();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void scrollToPage(int page) {
        currentPage = page;
        smoothScrollTo(page * getWidth(), 0);
        adapter.saveCurrentPage();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        grid.pageWidth = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            downScrollX = getScrollX();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (adapter != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            // A swipe over a sixth of the width turns the page, a shorter one snaps back
            int moved = getScrollX() - downScrollX;
            int page = downScrollX / getWidth() + (Math.abs(moved) > getWidth() / 6 ? Integer.signum(moved) : 0);
            scrollToPage(Math.max(0, Math.min(grid.pageCount - 1, page)));
        }
        return handled;
    }

    public class DragDropGrid extends ViewGroup {
        private int pageWidth;
        private int pageCount;
        /** Page and index in the page of each child. */
        private final List<int[]> places = new ArrayList<int[]>();
        private View dragged;
        private float downX, downY;

        DragDropGrid(Context context) {
            super(context);
        }

        private void build() {
            removeAllViews();
            places.clear();
            pageCount = Math.max(1, Math.min(adapter.getSavedPageCount(), adapter.getPageCount()));
            for (int page = 0; page < pageCount; page++) {
                for (int i = 0; i < adapter.getPageSize(page); i++) {
                    View view = adapter.getView(page, i);
                    if (canMove(page, i))
                        view.setOnLongClickListener(v -> startDrag(v));
                    addView(view);
                    places.add(new int[]{page, i});
                }
            }
            requestLayout();
        }

        private boolean canMove(int page, int index) {
            return index < adapter.getPageSize(page) - 1 && !(adapter.isLoggedIn() && page == 0 && index < 2);
        }

        private boolean startDrag(View view) {
            dragged = view;
            dragged.setTranslationZ(10);
            getParent().requestDisallowInterceptTouchEvent(true);
            activity.setRefreshEnabled(false);
            return true;
        }

        public void cancelDrag() {
            if (dragged != null) {
                dragged.setTranslationX(0);
                dragged.setTranslationY(0);
                dragged.setTranslationZ(0);
                dragged = null;
                activity.setRefreshEnabled(true);
            }
        }

        private void drop(int from, float x, float y) {
            int page = places.get(from)[0];
            int index = places.get(from)[1];
            float inPage = x - page * pageWidth;
            if (inPage < pageWidth / 8f) {
                adapter.moveItemLeft(page, index);
            } else if (inPage > pageWidth * 7 / 8f) {
                adapter.moveItemRight(page, index);
            } else {
                for (int k = 0; k < getChildCount(); k++) {
                    View view = getChildAt(k);
                    int[] place = places.get(k);
                    if (k != from && place[0] == page && canMove(page, place[1]) && x >= view.getLeft()
                            && x < view.getRight() && y >= view.getTop() && y < view.getBottom())
                        adapter.swapItems(page, index, place[1]);
                }
            }
            adapter.compactEmptyPage();
            build();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
            }
            if (dragged == null)
                return super.dispatchTouchEvent(ev);
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    dragged.setTranslationX(ev.getX() - downX);
                    dragged.setTranslationY(ev.getY() - downY);
                    break;
                case MotionEvent.ACTION_UP:
                    int from = indexOfChild(dragged);
                    cancelDrag();
                    drop(from, ev.getX(), ev.getY());
                    break;
                case MotionEvent.ACTION_CANCEL:
                    cancelDrag();
                    break;
            }
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            for (int i = 0; i < getChildCount(); i++)
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(adapter.getItemWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(adapter.getItemHeight(), MeasureSpec.EXACTLY));
            setMeasuredDimension(pageWidth * pageCount, adapter == null ? 0 : adapter.getPageHeight(0));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (adapter == null)
                return;
            int width = adapter.getItemWidth();
            int height = adapter.getItemHeight();
            int gapX = (pageWidth - 2 * width) / 3;
            int gapY = ActivityNavigator.dpToPx(getContext(), 12.0F);
            for (int k = 0; k < getChildCount(); k++) {
                int[] place = places.get(k);
                int left = place[0] * pageWidth + gapX + place[1] % 2 * (width + gapX);
                int top = gapY + place[1] / 2 * (height + gapY);
                getChildAt(k).layout(left, top, left + width, top + height);
            }
        }
    }
}
