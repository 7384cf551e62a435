/*
 * Shows an account's transaction history in two swipeable tabs: K-coin details on the left and
 * diamond details on the right. Each tab is a paged pull-to-load list with its own empty
 * placeholder. initContent finds the tab views, highlights the left tab, seeds the per-tab page
 * state, builds both pages and fetches page 1 of the left tab; the right tab is fetched the first
 * time it is selected. loadPage runs the request on an IO thread and merges the result on the main
 * thread. All per-tab state lives in parallel lists indexed by tab position (0 or 1), so every
 * list must hold one entry per tab before loadPage runs.
 */
package com.zenvivik.android.course.detail;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyMineMore;
import com.zenvivik.android.adapter.AccountDetailAdapter;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户明细
 */
public class AccountDetailFragment extends BaseFragment implements View.OnClickListener, PullableListView.OnLoadListener {
    /**
     * Host activity, cast in initContent. It is the Context for inflating, image loading and API
     * calls, and it also shows error messages.
     */
    private MyMineMore activity;

    private LinearLayout leftTab,rightTab;
    private TextView leftText,rightText;
    private ImageView leftIcon,rightIcon;
    private View leftIndicator,rightIndicator;

    //ViewPager
    private ViewPager viewPager;
    private ViewListPagerAdapter pagerAdapter;

    private ArrayList<View> pages = new ArrayList<>();

    /**
     * Index of the selected tab, kept in step with the ViewPager by onPageSelected. onLoad uses it
     * to decide which list to extend.
     */
    private int currentPage=0;//当前页卡
    /**
     * Page number last requested per tab. loadPage writes it before fetching, and onError steps it
     * back by one when a later page fails.
     */
    private List<Integer> currentPageNumbers=new ArrayList<Integer>();//每个页卡的页数
    /**
     * max_page from the last successful response per tab, 0 until one arrives. loadPage shows the
     * no-more footer when it is 0, and onLoad requests a further page only when it is 1.
     */
    private List<Integer> maxPages=new ArrayList<Integer>();//每个页卡的最大页数

    /**
     * initPages fills these four lists together in tab order, so one index addresses one tab's
     * empty view, list view, adapter and rows. Each adapter was built on the row list at its
     * index, so edits to that list show after notifyDataSetChanged.
     */
    private List<LinearLayout> emptyViews=new ArrayList<LinearLayout>();
    private List<PullableListView> listViews=new ArrayList<PullableListView>();
    private List<AccountDetailAdapter> listAdapters =new ArrayList<AccountDetailAdapter>();
    private List<List<Map<String, Object>>> dataLists =new ArrayList<List<Map<String, Object>>>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_account_detail;
    }

    @Override
    protected void initContent(View this_view, Bundle savedInstanceState) {
       activity = (MyMineMore) getActivity();
        titleText.setText("账户明细");
        viewPager= (ViewPager) this_view.findViewById(R.id.view_pager);
        leftTab= (LinearLayout) this_view.findViewById(R.id.ll_left);
        leftIcon= (ImageView) this_view.findViewById(R.id.iv_left);
        leftText= (TextView) this_view.findViewById(R.id.tv_left);
        leftIndicator=(View) this_view.findViewById(R.id.v_left);

        rightTab= (LinearLayout) this_view.findViewById(R.id.ll_right);
        rightIcon= (ImageView) this_view.findViewById(R.id.iv_right);
        rightText= (TextView) this_view.findViewById(R.id.tv_right);
        rightIndicator=(View) this_view.findViewById(R.id.v_right);

        //点亮k币明细
        updateTab(R.drawable.account_detail_k_h, R.color.ffc700, leftIcon, leftText, leftIndicator);
        updateTab(R.drawable.account_detail_z_g, R.color.replygary, rightIcon, rightText, rightIndicator);

        // Both entries must exist before loadPage, whose set(currentPage, ...) would throw
        // IndexOutOfBoundsException on an empty list.
        currentPageNumbers.add(1);//每个页卡开始都是第1页
        currentPageNumbers.add(1);//每个页卡开始都是第1页
        maxPages.add(0);
        maxPages.add(0);
        // initPages must run before loadPage, because its callbacks index into dataLists,
        // emptyViews, listViews and listAdapters.
        initPages();//初始化列表页
        loadPage(1,currentPage);
    }
    /**
     * Fetches one page of one tab. The parameter currentPage shadows the field, so a response
     * lands in the tab that was passed in even if the user switches tabs while the request is
     * running.
     */
    private void loadPage(int page, final int currentPage){
        currentPageNumbers.set(currentPage,page);
        // The page's rows are read here and put into the tab's list in onNext, on the main thread,
        // where the list view reads it.
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

        // The Subscription goes into the inherited subscription field, and each call replaces the
        // one stored there.
        subscription= rx.Observable.fromCallable(new Callable() {
            @Override
            public Object call() throws JSONException {
                return fetchPage();
            }
            private JSONObject fetchPage() throws JSONException {

                ApiClient client=new ApiClient(activity);
                // The tab index is sent plus one (tab 0 sends 1, tab 1 sends 2), followed by the
                // page number.
                JSONObject jsonObject=client.getDetailsList(currentPage+1, page);

                // A missing data or detaillist key throws JSONException here, and fromCallable
                // delivers that to onError instead of onNext.
                rows.addAll(JsonUtils.jsonArrayToList(activity,jsonObject.getJSONObject("data").getJSONArray("detaillist")));
                return jsonObject;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
            //相应后事件
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable ex) {
                activity.showDefaultNetworkError();
                // The placeholder appears only when the failed request was page 1 and the tab has
                // no rows yet; a failed later page keeps the rows already shown.
                if(currentPageNumbers.get(currentPage)==1&&dataLists.get(currentPage).size()==0){
                    emptyViews.get(currentPage).setVisibility(View.VISIBLE);
                }
                // Undoes the increment made by onLoad. For example, a failed page 3 leaves the tab
                // on page 2, so the next pull asks for page 3 again.
                if(page>1){
                    currentPageNumbers.set(currentPage,page-1);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onNext(JSONObject jsonObject) {
                try {
                    // Page 1 replaces the tab's rows, whether it is the initial load or a reload;
                    // later pages are appended.
                    if(page==1){
                        dataLists.get(currentPage).clear();
                    }
                    dataLists.get(currentPage).addAll(rows);
                    if (jsonObject.getInt("errno") == 0) {
                        maxPages.set(currentPage,jsonObject.getJSONObject("data").getInt("max_page"));

                        // The empty view is shown for an empty first page. Otherwise it is hidden,
                        // but only when isShown() reports it on screen.
                        if(currentPageNumbers.get(currentPage)==1&&dataLists.get(currentPage).size()==0){
                            emptyViews.get(currentPage).setVisibility(View.VISIBLE);
                        }else{
                            if(emptyViews.get(currentPage).isShown()){
                                emptyViews.get(currentPage).setVisibility(View.GONE);
                            }

                        }
                        listAdapters.get(currentPage).notifyDataSetChanged();//更新listview的内容
                        if(maxPages.get(currentPage)==0){
                            listViews.get(currentPage).showNoMore();//通知loadFinish
                        }else{
                            listViews.get(currentPage).showLoading();
                        }

                    } else {
                        // A non-zero errno shows the server's errstr, and max_page and the footer
                        // are left unchanged.
                        activity.showToast(jsonObject.getString("errstr"));
                    }
                } catch (Exception e) {
                    activity.showDefaultNetworkError();
                    e.printStackTrace();

                }

            }

        });
    }
    /**
     * Returns to the previous fragment through the host activity. The null check covers a call
     * made before initContent has set activity.
     */
    @Override
    protected void goBack(){
        if(activity != null) {
            activity.popFragment();
        }
    }
    /**
     * Builds the two tab pages from one shared layout, styles each page's empty placeholder by
     * index, and makes this fragment the load listener of both lists. Each adapter wraps the same
     * ArrayList object that is stored in dataLists, so loadPage's edits to that list are what the
     * adapter displays.
     */
    private void initPages() {
        pages = new ArrayList<View>();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (int i = 0; i < 2; i++) {
            View pageView = inflater.inflate(R.layout.team_share_list_view, null);
            LinearLayout emptyView= (LinearLayout) pageView.findViewById(R.id.empty_view);
            ImageView emptyImg= (ImageView) pageView.findViewById(R.id.empty_img);
            TextView emptyText1= (TextView) pageView.findViewById(R.id.empty_text1);
            TextView emptyText2= (TextView) pageView.findViewById(R.id.empty_text2);
            if(i==0){
                emptyText1.setText("暂无K币明细");
                ImageLoader2.loadImage(R.drawable.account_detail_empty_k, emptyImg, activity);
            }else{
                emptyText1.setText("暂无钻石明细");
                ImageLoader2.loadImage(R.drawable.account_detail_empty_z, emptyImg, activity);
            }
            emptyText1.setPadding(0, ActivityNavigator.dpToPx(activity, 2), 0, 0);
            emptyText1.setTextColor(android.support.v4.content.ContextCompat.getColor(activity,R.color.replygary));
            emptyText2.setVisibility(View.GONE);

            // Fixes the placeholder image at 58.5 by 45.5 dp; requestLayout applies the changed
            // layout params.
            emptyImg.getLayoutParams().width=ActivityNavigator.dpToPx(activity, 58.5f);
            emptyImg.getLayoutParams().height=ActivityNavigator.dpToPx(activity, 45.5f);
            emptyImg.requestLayout();

            PullableListView pullListView= (PullableListView) pageView.findViewById(R.id.listview);
            // Both lists share one listener, so onLoad relies on currentPage to know which tab
            // asked for more.
            pullListView.setOnLoadListener(this);

            ArrayList<Map<String, Object>> dataList=new ArrayList<Map<String, Object>>();
            AccountDetailAdapter listAdapter = new AccountDetailAdapter(activity, dataList);
            pullListView.setAdapter(listAdapter);

            listAdapters.add(listAdapter);
            listViews.add(pullListView);
            dataLists.add(dataList);
            emptyViews.add(emptyView);
            pages.add(pageView);
        }
        pagerAdapter=new ViewListPagerAdapter(pages);
        viewPager.setAdapter(pagerAdapter);
        pagerAdapter.notifyDataSetChanged();

    }
    /**
     * onPageSelected fires both for swipes and for the tab taps that onClick turns into
     * setCurrentItem, so tab styling is updated in one place.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        leftTab.setOnClickListener(this);
        rightTab.setOnClickListener(this);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                if(position==0){
                    updateTab(R.drawable.account_detail_k_h, R.color.ffc700, leftIcon, leftText, leftIndicator);
                    updateTab(R.drawable.account_detail_z_g, R.color.replygary, rightIcon, rightText, rightIndicator);
                }else{
                    updateTab(R.drawable.account_detail_k_g, R.color.replygary, leftIcon, leftText, leftIndicator);
                    updateTab(R.drawable.account_detail_z_h, R.color.blue2fa3ff, rightIcon, rightText, rightIndicator);
                }
                // currentPage must be updated before the load below, which passes it as the tab to
                // fill.
                currentPage = position;
                // Only the right tab loads lazily, and only while it has no rows; the left tab was
                // loaded in initContent. Returning to a tab that already has rows does not
                // refetch.
                if(position==1&&dataLists.get(currentPage).size()==0){
                    loadPage(1, currentPage);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    /**
     * The colour doubles as the selected flag: replygary hides the underline indicator, and any
     * other colour shows it.
     */
    private void updateTab(int drawableId, int color,ImageView icon,TextView text,View indeicator){
        ImageLoader2.loadImage(drawableId, icon, activity);
        text.setTextColor(android.support.v4.content.ContextCompat.getColor(activity,color));
        if(color==R.color.replygary){
            indeicator.setVisibility(View.GONE);
        }else{
            indeicator.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.ll_left:
                viewPager.setCurrentItem(0);
                break;
            case R.id.ll_right:
                viewPager.setCurrentItem(1);
                break;
            default:
                break;
        }
    }

    /**
     * Called by either list when the user pulls for more. The page number is advanced before
     * loadPage so that onError can roll it back. Nothing is requested unless the tab's max_page is
     * exactly 1.
     */
    @Override
    public void onLoad() {
        if(maxPages.get(currentPage)==1) {
            currentPageNumbers.set(currentPage,currentPageNumbers.get(currentPage)+1);
            loadPage(currentPageNumbers.get(currentPage),currentPage);
        }
    }
}
