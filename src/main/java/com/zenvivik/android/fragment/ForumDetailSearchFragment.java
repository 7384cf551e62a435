/*
 * Searches the threads of the current forum by keyword and shows the results in a paged list that
 * loads more rows as it scrolls. The keyboard editor action stores the keyword, cancels any
 * running request, clears the adapter, resets page to 0 and calls searchThreads. searchThreads
 * fetches the next page on an IO thread and adds the rows on the main thread, and onLoadMore calls
 * the same method for later pages. The page counter, maxPage and searchSubscription are shared by
 * the input handlers, the Rx callbacks and the retry view, and page is stepped back when a request
 * fails. Each result row is filled by ThreadItemHolder, which also colors the keyword's characters
 * in the title.
 */
package com.zenvivik.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.jude95.EasyRecyclerView;
import com.zenvivik.android.jude95.EasyAdapter;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.CustomDialogToast;

import rx.Subscription;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a ForumDetailActivity: bindViews casts getActivity() to it, and its forumId,
 * keyboard toggle, loading dialog and search panel methods are used throughout.
 */
public class ForumDetailSearchFragment extends Fragment implements View.OnClickListener,
        EasyAdapter.OnLoadMoreListener {

    private EasyRecyclerView resultList;
    private ForumDetailActivity activity;
    private LinearLayoutManager layoutManager;
    private View lineView;
    private ImageView backButton;
    private EditText keywordInput;
    private RelativeLayout clearButton;
    private ImageView emptyIcon;
    private TextView emptyText;
    private LinearLayout emptyView;
    private FrameLayout failedLoadView;
    private CircleProgressBar loadingBar;

    /**
     * Built in code by initCountView rather than inflated, and returned as the list header by
     * initAdapter, so it must exist before initAdapter runs.
     */
    private TextView countText;
    private ThreadSearchAdapter searchAdapter;
    /**
     * Kept as the server's text, so the empty-result test compares it with the string "0" rather
     * than a number.
     */
    private String threadCount;

    private String keyword;
    /**
     * Number of the last page requested; 0 means nothing has been requested yet for the current
     * keyword. searchThreads raises it before each request, and onError lowers it again.
     */
    private int page = 0;
    /**
     * Set from max_page on each successful response; only the value 0 is acted on, where it stops
     * the load-more footer.
     */
    private int maxPage = 0;

    /**
     * Holds only the latest request; each call to searchThreads overwrites it, and cancelSearch
     * and onDestroy unsubscribe whichever one is stored.
     */
    private Subscription searchSubscription;
    /**
     * Used here only by onLoadMore for its network check.
     */
    private Mresult result = new Mresult();
    private View noMoreView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_forum_detail_search,
                container, false);

        // bindViews must run first because it sets activity and every view field the later steps
        // use. initCountView must run before initAdapter, whose header returns countText.
        bindViews(view);
        initCountView();
        bindListeners();
        initAdapter();
        // Opens the keyboard and focuses an empty input so the user can type a keyword at once.
        activity.toggleKeyboard(true);
        keywordInput.setText("");
        keywordInput.requestFocus();

        return view;
    }

    /**
     * Requests the page after the current one, because page is incremented before the background
     * call. Callers reset page to 0 for a new search, so the first request sends page 1.
     */
    private void searchThreads() {
        // The incremented value is copied into a final local, so the background call sends the
        // number as it was at the moment of the call even if page is reset before the request
        // runs. Example: page 2 becomes 3, and page 3 is requested.
        final int requestPage = ++page;
        searchSubscription = rx.Observable
                .fromCallable(new
                        Callable<JSONObject>() {

                            @Override
                            public JSONObject call()
                                    throws ApiException {
                                return requestThreads();
                            }

                            public JSONObject requestThreads()
                                    throws ApiException {
                                ApiClient client = new ApiClient(
                                        activity.getApplicationContext());
                                // page was incremented on the main thread before this request
                                // started. The callbacks below read page as the number of the
                                // page just requested.
                                return client.searchThreads(keyword, requestPage,
                                        activity.forumId);

                            }

                        }).subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.dismissLoadingDialog();
                        // page 1 or lower means the first page failed, so the failure view covers
                        // the list. For later pages only the recycler is shown again, and the rows
                        // already loaded stay in place.
                        if (page <= 1) {
                            showLoadFailed();
                        } else {
                            resultList.showRecycler();
                        }
                        // The failed page is requested again on the next load.
                        page--;
                        CustomDialogToast.makeCustomToast(activity,
                                ForumDetailSearchFragment.this.getString(
                                        R.string.network_not_to_force),
                                0, Toast.LENGTH_SHORT).show();
                        // Tells the list there is no network, after the toast has been queued.
                        resultList.setHaveNetState(false);

                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            activity.dismissLoadingDialog();
                            // errno 0 is success. Any other value shows the network toast without
                            // adding rows, and page keeps its incremented value.
                            if (jsonObject.getInt("errno") == 0) {
                                resultList.setHaveNetState(true);
                                JSONObject data = jsonObject
                                        .getJSONObject("data");

                                threadCount = data.get("thread_count")
                                        .toString();
                                countText.setText("文章(" + threadCount + ")");

                                // A count of "0" shows the empty view with the keyword in its
                                // message and the search-empty icon. Any other count hides the
                                // empty view.
                                if (threadCount.equals("0")) {
                                    emptyView.setVisibility(View.VISIBLE);
                                    emptyText.setText("没有找到与\"" + keyword
                                            + "\"相关的文章");
                                    emptyIcon
                                            .setBackgroundResource(R.drawable.empty_search);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }

                                // If max_page is 0 the footer is stopped, and on the first page
                                // the refresh indicator is also turned off. Example: a first
                                // search returning max_page 0 turns refreshing off and calls
                                // stopMore before the rows are added.
                                maxPage = Integer.parseInt(data
                                        .get("max_page").toString());
                                if (maxPage == 0) {
                                    if (page <= 1) {
                                        resultList.setRefreshing(false, null);
                                    }
                                    searchAdapter.stopMore();
                                }

                                // Rows are added after the rows already present, so one search
                                // builds up across pages; a new search clears the adapter first.
                                // Each element must be a map, because ThreadItemHolder casts it.
                                searchAdapter.addAll(JsonUtils
                                        .jsonArrayToList(activity, data
                                                .getJSONArray("thread")));
                                searchAdapter.notifyDataSetChanged();
                            } else {
                                CustomDialogToast.makeCustomToast(
                                        activity,
                                        ForumDetailSearchFragment.this.getString(
                                                R.string.network_not_to_force),
                                        0, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A missing or mistyped key ends here: the loading dialog is already
                            // dismissed, but no rows are added and page is not stepped back.
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * Builds one loading footer and gives it to both the list and the adapter; loadingBar inside
     * it is later started by onLoadMore.
     */
    private void initAdapter() {
        searchAdapter = new ThreadSearchAdapter(activity);
        View loadingView = LayoutInflater.from(activity).inflate(
                R.layout.view_more, null);
        loadingBar = (CircleProgressBar) loadingView
                .findViewById(R.id.loadingImageView);
        loadingBar.setColorSchemeResources(R.color.newblue, R.color.newred);
        loadingBar.setVisibility(View.VISIBLE);
        resultList.setLoadingView(loadingView);
        // This fragment is passed as the listener, so its onLoadMore() handles requests for the next page.
        searchAdapter.setMore(loadingView, this);
        // Footer the adapter shows when there are no more pages.
        noMoreView = LayoutInflater.from(activity).inflate(
                R.layout.view_nomore, null);
        searchAdapter.setNoMore(noMoreView);
        // The result count is shown as the list's header
        searchAdapter.addHeader(new EasyAdapter.ItemView() {
            @Override
            public View onCreateView(ViewGroup parent) {
                // The same countText instance is returned every time, so the header is a single
                // shared view.
                return countText;
            }

            @Override
            public void onBindView(View view) {
            }
        });
        resultList.setAdapter(searchAdapter);
    }

    /**
     * The underline takes the blue color while the input has focus and the line color otherwise.
     * The clear button is shown only while there is text.
     */
    private void bindListeners() {
        keywordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v.hasFocus()) {
                    lineView.setBackgroundColor(activity.getResources()
                            .getColor(R.color.newblue));
                } else {
                    lineView.setBackgroundColor(activity.getResources()
                            .getColor(R.color.newline));
                }
            }
        });
        keywordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The isShown checks skip setting a visibility that is already in place.
                if (s.toString().equals("")) {
                    if (clearButton.isShown()) {
                        clearButton.setVisibility(View.GONE);
                    }
                } else {
                    if (!clearButton.isShown()) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        keywordInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Accepts the Send or Done IME action, or a hardware Enter key press. The
                        // null check is needed because event is null for IME actions.
                        if (actionId == EditorInfo.IME_ACTION_SEND
                                || actionId == EditorInfo.IME_ACTION_DONE
                                || ((event != null)
                                && (KeyEvent.KEYCODE_ENTER == event
                                .getKeyCode()) && (KeyEvent.ACTION_DOWN == event
                                .getAction()))) {
                            keyword = keywordInput.getText()
                                    .toString();
                            // Cancelling before clearing keeps a pending response for the old
                            // keyword from adding rows to the new list. Setting page to 0 makes
                            // searchThreads request page 1.
                            cancelSearch();
                            searchAdapter.clear();
                            page = 0;
                            activity.showDefaultLoadingDialog();
                            searchThreads();
                        }
                        // Returning false does not consume the action, so the default editor
                        // handling also runs.
                        return false;
                    }
                });
    }

    /**
     * Padding is 14dp on the left, 15dp on top, 0 on the right and 10dp on the bottom, converted
     * to pixels for this device.
     */
    private void initCountView() {
        countText = new TextView(activity);
        countText.setPadding(ActivityNavigator.dpToPx(activity, 14f),
                ActivityNavigator.dpToPx(activity, 15f), 0,
                ActivityNavigator.dpToPx(activity, 10f));
        countText.setTextColor(Color.GRAY);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    }

    /**
     * Holds raw Objects, and every row is created as a ThreadItemHolder; the header is added
     * separately in initAdapter.
     */
    private class ThreadSearchAdapter extends EasyAdapter<Object> {

        public ThreadSearchAdapter(Context context) {
            super(context);
        }

        @Override
        public com.zenvivik.android.jude95.BaseViewHolder OnCreateViewHolder(
                ViewGroup parent, int viewType) {
            return new ThreadItemHolder(parent);
        }

    }

    /**
     * The views are looked up once in the constructor, and bindData then refills them for each
     * item the holder is reused for.
     */
    private class ThreadItemHolder extends com.zenvivik.android.jude95.BaseViewHolder {
        private TextView forumNameRight;
        private TextView titleText;
        private LinearLayout titleLayout;
        private TextView replyCountText;
        private ImageView replyIcon;
        private ImageView forumIcon;
        private ImageView goodIcon;
        private ImageView subjectIcon;
        private TextView statusText;
        private LinearLayout forumLayout;
        private TextView forumNameLeft;
        private TextView dateText;
        private View forumLine;
        private View replyClickArea;
        private View replyClickArea2;
        private View replyClickArea3;
        private LinearLayout rootLayout;

        public ThreadItemHolder(ViewGroup parent) {
            super(parent, R.layout.activity_search_thread_item);
            forumNameLeft = (TextView) findView(R.id.tv_search_thread_forumname_left);
            forumNameRight = (TextView) findView(R.id.tv_search_thread_forumname);
            titleText = (TextView) findView(R.id.tv_search_thread_title);
            titleLayout = (LinearLayout) findView(R.id.ll_search_thread_title);
            replyCountText = (TextView) findView(R.id.tv_search_thread_replycount);
            replyIcon = (ImageView) findView(R.id.iv_search_thread_replycount);
            forumIcon = (ImageView) findView(R.id.tv_search_thread_forum_icon);
            goodIcon = (ImageView) findView(R.id.tv_search_thread_good);
            subjectIcon = (ImageView) findView(R.id.iv_search_thread_subject_icon);
            statusText = (TextView) findView(R.id.tv_search_thread_status);
            forumLayout = (LinearLayout) findView(R.id.ll_search_thread_forum);
            dateText = (TextView) findView(R.id.tv_search_thread_dateline);
            forumLine = findView(R.id.v_search_thread_forum_line);
            replyClickArea = findView(R.id.tv_search_thread_replycount_click);
            replyClickArea2 = findView(R.id.tv_search_thread_replycount_click2);
            replyClickArea3 = findView(R.id.tv_search_thread_replycount_click3);
            rootLayout = (LinearLayout) findView(R.id.root);

        }

        @Override
        public void bind(Object o) {
            // Unchecked cast; every item must be a Map<String, Object>, as produced by
            // JsonUtils.jsonArrayToList in searchThreads.
            Map<String, Object> data = (Map<String, Object>) o;
            bindData(data);
        }

        /**
         * username, dateline and isgood must be present, because calling toString on a missing key
         * throws; fid and tid are read only when a row is clicked. subject, thumb and posts are
         * optional, and subject defaults to an empty title.
         */
        public void bindData(final Map<String, Object> data) {

            forumNameLeft.setText(data.get("username").toString() + "首推");
            String dateLine = data.get("dateline").toString();
            dateText.setText(dateLine);

            // Every row hides the forum name, its divider and its layout, whatever the data holds.
            forumNameRight.setVisibility(View.GONE);
            forumLine.setVisibility(View.GONE);
            forumLayout.setVisibility(View.GONE);
            String subject = "";
            if (data.containsKey("subject")) {
                subject = data.get("subject").toString();
            }
            // When thumb is absent, the icon is hidden.
            if (data.containsKey("thumb")) {
                if (data.get("thumb").toString().equals("")) {
                    // An empty thumb string also hides the icon. INVISIBLE keeps its layout space,
                    // unlike GONE.
                    subjectIcon.setVisibility(View.INVISIBLE);
                } else {
                    subjectIcon.setVisibility(View.VISIBLE);
                    ImageLoader2.loadImage(data
                                    .get("thumb").toString(),
                            subjectIcon, activity,
                            R.drawable.ic_launcher_ic);
                }
            } else {
                subjectIcon.setVisibility(View.INVISIBLE);
            }

            // Only the string "1" selects the featured label in red; any other value gives the
            // recommending label in blue.
            if (data.get("isgood").toString().equals("1")) {
                statusText.setText("本社精选");
                statusText.setTextColor(activity.getResources().getColor(
                        R.color.newred));
                ImageLoader2.loadImage(R.drawable.forum_detail_gengduojing, goodIcon, activity);
            } else {
                statusText.setText("推荐中");
                statusText.setTextColor(activity.getResources().getColor(
                        R.color.newblue));
                ImageLoader2.loadImage(R.drawable.forum_feed_dianqi, goodIcon, activity);
            }

            if (data.get("isgood").toString().equals("0")) {
                highlightKeyword(titleText, subject, 0);
            } else {
                highlightKeyword(titleText, subject, 1);
            }

            String replyCount = "0";
            if (data.containsKey("posts")) {
                replyCount = data.get("posts").toString();
            }
            // A missing posts key counts as "0", so the reply count is hidden both when there are
            // no replies and when the key is absent.
            if (replyCount.equals("0")) {
                replyCountText.setVisibility(View.INVISIBLE);
            } else {
                replyCountText.setVisibility(View.VISIBLE);
                replyCountText.setText(data.get("posts").toString());
            }
            // A new listener is built on every bind and captures this item's data, so a reused
            // holder opens the thread it currently shows.
            View.OnClickListener clickLister = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {

                        // These cases fall through: the three click areas, the count text and the
                        // icon all open the reply view.
                        case R.id.tv_search_thread_replycount_click:

                        case R.id.tv_search_thread_replycount_click2:

                        case R.id.tv_search_thread_replycount_click3:
                        case R.id.tv_search_thread_replycount:
                        case R.id.iv_search_thread_replycount:
                            // fid and tid are parsed when the row is clicked, so a missing or
                            // non-numeric value throws at that point rather than during binding.
                            ActivityNavigator.openDigestAndReply(
                                    activity,
                                    Integer.parseInt(data.get("fid")
                                            .toString()),
                                    Integer.parseInt(data.get("tid")
                                            .toString()), 0, 0, "reply");
                            break;
                        // Tapping the title area opens the post detail for the same fid and tid.
                        case R.id.ll_search_thread_title:
                            ActivityNavigator.openPostDetail(
                                    activity,
                                    Integer.parseInt(data.get("fid")
                                            .toString()),
                                    Integer.parseInt(data.get("tid")
                                            .toString()), true);
                            break;
                    }
                }
            };

            replyCountText.setOnClickListener(clickLister);
            replyIcon.setOnClickListener(clickLister);
            titleLayout.setOnClickListener(clickLister);
            replyClickArea.setOnClickListener(clickLister);
            replyClickArea2.setOnClickListener(clickLister);
            replyClickArea3.setOnClickListener(clickLister);
        }

        // Colors every occurrence of each keyword character in the title, ignoring case
        private void highlightKeyword(TextView textView, String title,
                                      int type) {
            // Reads the fragment's keyword field, so it relies on a search having set keyword
            // before any row is bound. Example: keyword "ab" and title "Abc ab" color positions 0,
            // 4, 1 and 5.
            SpannableStringBuilder s = new SpannableStringBuilder(title);

            for (int i = 0; i < keyword.length(); i++) {
                String word = keyword.substring(i, (1 + i));
                // The presence check is case-sensitive while the searches below are not, so a
                // character that appears in the title only in another case is not colored.
                // Example: keyword "A" and title "abc" color nothing.
                if (title.indexOf(word) != -1) {
                    int start = title.toUpperCase().indexOf(
                            word.toUpperCase());
                    int end = start + word.length();
                    s.setSpan(new ForegroundColorSpan(activity
                                    .getResources().getColor(
                                            R.color.blue_button_normal)),
                            start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    int index = start;
                    // After the first match, up to 99 further matches of each character are
                    // colored, each search starting one position past the previous match.
                    for (int j = 0; j < 99; j++) {
                        try {
                            index = title.toUpperCase().indexOf(
                                    word.toUpperCase(), index + 1);
                            if (index != -1) {
                                end = index + word.length();
                                s.setSpan(
                                        new ForegroundColorSpan(activity
                                                .getResources()
                                                .getColor(
                                                        R.color.blue_button_normal)),
                                        index, end,
                                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                            break;
                        }
                    }
                }
            }
            // Set even when no span was added, so the title always shows the subject text.
            textView.setText(s);
        }
    }

    /**
     * Sets activity before anything else, because the layout manager and every later setup step
     * use it.
     */
    private void bindViews(View view) {
        activity = (ForumDetailActivity) getActivity();
        resultList = (EasyRecyclerView) view
                .findViewById(R.id.xlv_forum_detail_search_list);
        failedLoadView = (FrameLayout) view
                .findViewById(R.id.empty_view_failed_to_load);
        layoutManager = new LinearLayoutManager(activity);
        resultList.setLayoutManager(layoutManager);
        resultList.setItemAnimator(new DefaultItemAnimator());
        lineView = view.findViewById(R.id.line);
        backButton = (ImageView) view.findViewById(R.id.back);
        keywordInput = (EditText) view.findViewById(R.id.keyword);
        clearButton = (RelativeLayout) view.findViewById(R.id.search_clear);
        emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        emptyIcon = (ImageView) view.findViewById(R.id.empty_icon);
        emptyText = (TextView) view.findViewById(R.id.empty_text1);
    }

    /**
     * Back clears the search, closes the keyboard and hides the search panel; the clear button
     * only clears the search.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                resetSearch();
                activity.toggleKeyboard(false);
                activity.hideSearchPanel();
                break;
            case R.id.search_clear:
                resetSearch();
                break;
        }
    }

    /**
     * Empties the input, cancels any request, removes all rows and shows the prompt empty state.
     * page is left as it is; the next search from the keyboard resets it.
     */
    public void resetSearch() {
        keywordInput.setText("");
        cancelSearch();
        searchAdapter.clear();
        emptyView.setVisibility(View.VISIBLE);
        emptyIcon
                .setBackgroundResource(R.drawable.forum_detail_search_prompt);
        emptyText.setText(activity.getString(R.string.forum_detail_search_prompt));
    }

    @Override
    public void onLoadMore() {
        // The list is marked as having network only when the check passes; otherwise its state is
        // left as it was.
        if (result.checkNetState(activity)) {
            resultList.setHaveNetState(true);
        }
        loadingBar.start();
        searchThreads();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a request still in flight so its callbacks don't touch the views after the
        // fragment is destroyed.
        if (searchSubscription != null && !searchSubscription.isUnsubscribed()) {
            searchSubscription.unsubscribe();
        }
    }

    private void cancelSearch() {
        if (searchSubscription != null && !searchSubscription.isUnsubscribed()) {
            searchSubscription.unsubscribe();
        }
    }

    /**
     * The failure layout is inflated and its click listener attached only once, the first time the
     * container is empty; later calls just show it again.
     */
    private void showLoadFailed() {
        if (failedLoadView.getChildCount() == 0) {
            failedLoadView.addView(LayoutInflater.from(activity).inflate(
                    R.layout.empty_view_failed_to_load, null));
            failedLoadView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Resetting to 0 makes the retry request page 1 for the same keyword.
                    page = 0;
                    failedLoadView.setVisibility(View.GONE);
                    activity.showDefaultLoadingDialog();
                    searchThreads();
                }
            });
        }
        failedLoadView.setVisibility(View.VISIBLE);
    }

}
