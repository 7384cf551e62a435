/*
 * Lists the user's forwarded posts in pages and opens a post's detail on tap. loadPage runs the
 * request on an RxJava io thread, parses rows and max_page there, and applies them to the list on
 * the main thread in onNext. onLoad asks for the next page only while maxPage is 1, and clears it
 * first, so a second trigger waits for the next response. An empty first page shows a placeholder,
 * and request or parse failures show a tappable failed view that reloads page 1.
 */
package com.zenvivik.android.activitys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.adapter.TeamShareAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.PullableListView;

import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MyShareActivity extends BaseActivity implements PullableListView.OnLoadListener {

    private PullableListView listView;
    /**
     * Shared with the adapter by reference; page 1 clears it in place, so the adapter keeps the
     * same list.
     */
    private List<Map<String, Object>> threadList = new ArrayList<Map<String, Object>>();
    /**
     * The last requested page: loadPage(1) sets it to 1 and onLoad increments it.
     */
    private int pageNum = 0;
    /**
     * Written on the io thread in call() and read and reset on the main thread; only the value 1
     * lets onLoad continue.
     */
    private int maxPage = 0;
    private TeamShareAdapter adapter;
    /**
     * Holds only the latest request's subscription.
     */
    private Subscription subscription;
    private FrameLayout emptyContainer;

    private ImageView backButton;
    private TextView titleText;
    private LinearLayout emptyLayout;
    private ImageView emptyImage;
    private TextView emptyTitleText;
    private TextView emptySubText;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_share);
        backButton = (ImageView)findViewById(R.id.iv_back);
        titleText = (TextView)findViewById(R.id.tv_title_text);
        listView = (PullableListView)findViewById(R.id.list_view);
        listView.setOnLoadListener(this);
        emptyContainer = (FrameLayout)findViewById(R.id.empty_view_failed_to_load);
        titleText.setText("我的转发");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                MyShareActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            // position indexes threadList directly; fid and tid are parsed from the string
	            // form of the row's values.
	            ActivityNavigator.openPostDetail(MyShareActivity.this,
	                    Integer.parseInt(threadList.get(position).get("fid").toString()),
	                    Integer.parseInt(threadList.get(position).get("tid").toString()),false);
            }
        });
        loadPage(1);

	}

    private void showEmptyView() {
        // The views are looked up, and the image and texts set, only the first time.
        if (emptyLayout == null) {
            emptyLayout = (LinearLayout)findViewById(R.id.empty_view);
            emptyImage = (ImageView)findViewById(R.id.empty_img);
            emptyTitleText = (TextView)findViewById(R.id.empty_text1);
            emptySubText = (TextView)findViewById(R.id.empty_text2);
            ImageLoader2.loadImage(R.drawable.team_share_list_share, emptyImage, getApplicationContext());
            emptyTitleText.setText("暂无转发");
            emptySubText.setText("马上转发文章，展示你的微名片");
        }
        emptyLayout.setVisibility(View.VISIBLE);
    }

    private void loadPage(int pageIndex) {
        // Only page 1 resets the counter; later pages keep the value onLoad incremented.
        if (pageIndex == 1) {
            pageNum = pageIndex;
        }
        final int pageIndex_final = pageIndex;
        // A new list for each request: call() fills it on the io thread and onNext reads it after
        // the observeOn handoff.
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // 后台线程请求数据，主线程更新列表
        subscription = rx.Observable.fromCallable(new Callable() {

            @Override
            public JSONObject call() throws JSONException {
                JSONObject obj = new ApiClient(MyShareActivity.this).getMyForwardList(pageIndex_final);
                // A response without data.threadlist throws and ends in the error callback.
                rows.addAll(JsonUtils.jsonArrayToList(MyShareActivity.this, obj.getJSONObject("data").getJSONArray("threadlist")));
                // Set before obj is returned, so onNext and any later onLoad see this response's
                // value.
                maxPage = obj.getJSONObject("data").getInt("max_page");
                return obj;
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any throw in call(), including a missing threadlist, ends here.
                        showDefaultNetworkError();
                        showFailedView();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            // The list is filled before errno is checked.
                            if (pageIndex_final == 1) {
                                threadList.clear();
                            }
                            threadList.addAll(rows);
                            // A nonzero errno only shows errstr as a toast; the adapter is not
                            // notified in that branch.
                            if (jsonObject.getInt("errno") == 0) {
                                // Created once; later pages only notify it.
                                if (adapter == null) {
                                    adapter = new TeamShareAdapter(MyShareActivity.this, threadList);
                                    adapter.setTab("myShare");
                                    listView.setAdapter(adapter);
                                }
                                adapter.notifyDataSetChanged();
                                // The placeholder appears only for an empty page 1; an empty later
                                // page hides it if it is showing.
                                if (pageIndex_final == 1 && threadList.size() == 0) {
                                    showEmptyView();
                                } else if (emptyLayout != null && emptyLayout.isShown()) {
                                    emptyLayout.setVisibility(View.GONE);
                                }
                                // A maxPage of 0 calls showLoadError; any other value resets the
                                // footer to loading.
                                if (maxPage == 0) {
                                    listView.showLoadError();
                                } else {
                                    listView.showLoading();
                                }
                            } else {
                                showToast(jsonObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            showFailedView();
                            showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                }));
    }

    @Override
    public void onLoad() {
        // Example: page 1 returns max_page 1, so onLoad sets it to 0 and requests page 2; further
        // calls do nothing until page 2's response sets maxPage again.
        if (maxPage == 1) {
            maxPage = 0;
            loadPage(++pageNum);
        }

    }

    @Override
    protected void onDestroy() {
        // Unsubscribing keeps a pending result from reaching onNext or onError after the activity
        // is destroyed.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    private void showFailedView() {
        // Inflated and wired only once; a tap requests page 1, which clears the list on success,
        // and hides the view.
        if (emptyContainer.getChildCount() == 0) {
            emptyContainer.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
            emptyContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadPage(1);
                    emptyContainer.setVisibility(View.GONE);
                }
            });
        }
        emptyContainer.setVisibility(View.VISIBLE);
    }

}
