/*
 * Lists the user's unfinished tasks page by page. initContent adds a header, registers itself as
 * the list's load listener and requests the first page. loadTaskPage fetches a page on the io
 * scheduler, then on the main thread appends it to tasks, which TaskAdapter renders, and sets the
 * list footer to a loading or error state. currentPage and maxPage carry paging state between
 * requests.
 */
package com.zenvivik.android.achievement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Achievement;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.UnfinishedTask;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.view.PullableListView;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskListFragment extends BaseFragment implements PullableListView.OnLoadListener {
    private Achievement achievement;

    private PullableListView listView;
    private TaskAdapter adapter;
    /**
     * Last page requested. loadTaskPage pre-increments it, so the first request is page 1, and a
     * failed request decrements it again.
     */
    private int currentPage = 0;
    /**
     * max_page from the latest successful response. A value of 0 makes the footer show its error
     * state, and onLoad fetches more only while it is 1.
     */
    private int maxPage = 0;

    private List<UnfinishedTask> tasks = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_task_list;
    }

    @Override
    protected void initContent(View view, Bundle savedInstanceState) {
        achievement = (Achievement) getActivity();
        listView = (PullableListView) view.findViewById(R.id.list);
        View headView = LayoutInflater.from(achievement).inflate(R.layout.fragment_task_list_head, null);
        listView.addHeaderView(headView);
        listView.setOnLoadListener(this);
        titleText.setText("任务列表");
        initViews(view);
        // Sizes the empty-state image to 78.5 × 86.5 dp converted to pixels, after initViews;
        // requestLayout applies the changed params.
        emptyImage.getLayoutParams().width = ActivityNavigator.dpToPx(achievement, 78.5f);
        emptyImage.getLayoutParams().height = ActivityNavigator.dpToPx(achievement, 86.5f);
        emptyImage.requestLayout();
        loadTaskPage();
    }

    @Override
    protected void goBack() {
        // achievement is set only in initContent, so a back press before that does nothing.
        if (achievement != null) {
            achievement.popFragment();
        }
    }

    @Override
    public void onLoad() {
        // A load request is acted on only when the last response reported max_page of 1; any other
        // value leaves the list as it is.
        if (maxPage == 1) {
            loadTaskPage();
        }
    }

    private void loadTaskPage() {
        // The page's tasks are read here and put into tasks in onNext, on the main thread, where
        // the list view reads them.
        final List<UnfinishedTask> pageTasks = new ArrayList<>();
        subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws JSONException {
                return loadPage();
            }

            public JSONObject loadPage() throws JSONException {
                // Runs on the io thread, so currentPage and maxPage are written off the main
                // thread.
                JSONObject jsonObject = new ApiClient(achievement).getMyTaskList(++currentPage);
                if (jsonObject.getInt("errno") == 0) {
                    maxPage = jsonObject.getJSONObject("data").getInt("max_page");
                    pageTasks.addAll(GsonUtils.fromJsonList(jsonObject.getJSONObject("data").getString("tasklist"), UnfinishedTask.class));
                }
                return jsonObject;
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
            @Override
            public void onNext(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("errno") == 0) {
                        // tasks only grows: each successful page is appended. The empty state (a
                        // message congratulating the user on finishing all of today's tasks) shows
                        // only when no task has been collected across all pages so far.
                        tasks.addAll(pageTasks);
                        if (tasks.size() == 0) {
                            showEmpty(achievement, R.drawable.fragment_task_list_item_e, "恭喜你，完成今日所有任务", "");
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }

                        // The adapter is created once, on the first successful page; later pages
                        // only notify it.
                        if (adapter == null) {
                            adapter = new TaskAdapter();
                            listView.setAdapter(adapter);
                        }
                        adapter.notifyDataSetChanged();
                        if (maxPage == 0) {
                            listView.showLoadError();
                        } else {
                            listView.showLoading();
                        }
                    } else {
                        // A non-zero errno shows the server's errstr as a toast, and the page's
                        // tasks are not added.
                        achievement.showToast(jsonObject.getString("errstr"));
                    }
                } catch (Exception e) {
                    // A JSON or view error while handling the response is reported as a generic
                    // network error.
                    achievement.showDefaultNetworkError();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Undoes the pre-increment so the next load asks for the same page again.
                currentPage--;
                achievement.showDefaultNetworkError();
                listView.showLoadError();
                throwable.printStackTrace();
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Reads the fragment's tasks list directly, so a notifyDataSetChanged after appending is all
     * it needs to show new pages.
     */
    class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tasks.size();
        }

        @Override
        public Object getItem(int position) {
            return tasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnfinishedTask task = tasks.get(position);
            TaskViewHolder holder;
            if (convertView == null) {
                holder = new TaskViewHolder();
                LayoutInflater inflater = LayoutInflater.from(achievement);
                convertView = inflater.inflate(R.layout.fragment_task_list_item, parent, false);
                holder.titleText = (TextView) convertView.findViewById(R.id.up);
                holder.descText = (TextView) convertView.findViewById(R.id.down);
                holder.progressText = (TextView) convertView.findViewById(R.id.left);
                holder.rewardText = (TextView) convertView.findViewById(R.id.right);
                convertView.setTag(holder);
            } else {
                holder = (TaskViewHolder) convertView.getTag();
            }
            holder.titleText.setText(task.getName());
            holder.descText.setText(task.getDescription());
            // The reward reads "+" followed by the diamond count. Progress reads progressinfo's
            // operatevalue over doneinfo's in brackets, so values 3 and 5 give "(3/5)".
            holder.rewardText.setText(new StringBuilder("+").append(task.getRewardsinfo().getDiamond()));
            holder.progressText.setText(new StringBuilder("(").append(task.getProgressinfo().getOperatevalue()).append("/").append(task.getDoneinfo().getOperatevalue()).append(")"));
            return convertView;
        }

        private class TaskViewHolder {
            private TextView titleText;
            private TextView descText;
            private TextView progressText;
            private TextView rewardText;
        }
    }

}
