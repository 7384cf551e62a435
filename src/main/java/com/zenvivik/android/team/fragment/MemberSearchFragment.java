/*
 * Searches the current team's members by user name and lets the user delete a member or change a
 * member's name through dialogs. It overrides hooks of SearchTeamBaseFragment, which also provides
 * keyword, page, maxPage, listView, searchInput, emptyLayout and cancelButton. requestData fetches
 * a page and posts each change to userList through the activity's UI thread. onDataLoaded then
 * creates or refreshes the adapter, the empty view and the footer. Row actions from the adapter
 * come back through ReplyActionListener: onActionWithData asks to confirm and then deletes,
 * onSecondaryAction opens a TagDialog, and onAction applies a new name to a row.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.View;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.TeamMemberAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.TagDialog;
import com.zenvivik.android.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MemberSearchFragment extends SearchTeamBaseFragment implements View.OnClickListener, ReplyActionListener {
    private TeamBase          team;
    private TeamMemberAdapter adapter;
    /**
     * Dialogs are kept in fields so onDestroy can dismiss any that are still open.
     */
    private TagDialog userActionDialog;
    private MessageDialog confirmDialog;
    /**
     * Backing list for adapter; requestData changes it only through updateListOnUiThread.
     */
    private List<Map<String, Object>> userList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_member_search;
    }

    @Override
    protected void initContent(View rootView, Bundle savedInstanceState) {
        team = (TeamBase) getActivity();
        searchInput.setHint("搜索用户名");
    }

    @Override
    protected void goBack() {
        if (team != null) {
            team.popFragment();
        }
    }

    @Override
    protected JSONObject requestData() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new ApiClient(team).searchTeamUser(keyword, page, team.requestParams.get("teamid"));

            // The clear is posted before the add, so a new search on page 1 replaces the old rows
            // instead of appending to them.
            if (page == 1) {
                updateListOnUiThread(() -> userList.clear());
            }

            // An empty "userlist" array is skipped and nothing is added for that page.
            if (jsonObject.getInt("errno") == 0 && !jsonObject.getJSONObject("data").getString("userlist").equals("[]")) {
                List<Map<String, Object>> list = JsonUtils.jsonArrayToList(team, jsonObject.getJSONObject("data").getJSONArray("userlist"));
                updateListOnUiThread(() -> userList.addAll(list));
            }

            // Read even when errno is nonzero; if "data" is absent this throws, is caught, and
            // maxPage keeps its previous value.
            maxPage = jsonObject.getJSONObject("data").getInt("max_page");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * The list is changed and the adapter notified in one UI-thread task, so the list view never
     * sees changed data without a notification.
     */
    private void updateListOnUiThread(Runnable change) {
        team.runOnUiThread(() -> {
            change.run();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onRequestError() {
        team.showDefaultNetworkError();
    }

    @Override
    protected void onDataLoaded(JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.getInt("errno") == 0) {
                if (adapter == null) {
                    // The fragment is passed as the row-action listener, which is how
                    // onActionWithData and onSecondaryAction are reached.
                    adapter = new TeamMemberAdapter(team, userList, this, true);
                    listView.setAdapter(adapter);
                }

                // The current keyword is passed to the adapter on every load, so it matches the
                // search that produced these rows.
                adapter.setKeyword(keyword);
                adapter.notifyDataSetChanged();

                if (userList.size() == 0) {
                    showEmptyView();
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }

                // maxPage 0 switches the footer to its end/error state; otherwise the loading
                // footer stays.
                if (maxPage == 0) {
                    listView.showLoadError();
                } else {
                    listView.showLoading();
                }
            } else if (jsonObject != null) {
                team.showToast(jsonObject.getString("errstr"));
            } else {
                team.showDefaultNetworkError();
            }
        } catch (Exception e) {
            // Only shows the network error when no rows are listed, so a failure does not cover
            // results already on screen.
            if (userList == null || userList.size() == 0) {
                team.showDefaultNetworkError();
            }
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cancelButton.setOnClickListener(this);
        // Opens the soft keyboard on searchInput as the screen appears.
        team.toggleSoftInput(true, searchInput);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Cancel clears the keyword, the input, the rows and the adapter's keyword, and
                // hides the empty layout.
                keyword = "";
                searchInput.setText("");
                userList.clear();
                if (adapter != null) {
                    adapter.setKeyword("");
                    adapter.notifyDataSetChanged();
                }
                emptyLayout.setVisibility(View.GONE);
                break;
            default:break;
        }
    }

    @Override
    public void onActionWithData(String operation, Map<String, Object> data, final int position) {
        // The dialog shows operation as its text; only the right button starts the delete, and
        // data is the row captured when the dialog opened.
        confirmDialog = new MessageDialog(team, new MessageDialog.ButtonListener() {
            @Override
            public void onButtonClick(View view) {
                if (view.getId() == R.id.right) {
                    team.showLoading("删除中");
                    subscription = rx.Observable
                            .fromCallable((Callable<JSONObject>) () -> {
                                // The member is deleted using the team id from requestParams and
                                // the row's tuid and uid.
                                return new ApiClient(team).deleteTeamUser(team.requestParams.get("teamid"), data.get("tuid").toString(), data.get("uid").toString());
                            })
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new rx.Observer<JSONObject>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    team.hideLoading();
                                    team.showDefaultNetworkError();
                                }

                                @Override
                                public void onNext(JSONObject jsonObject) {
                                    team.hideLoading();
                                    try {
                                        if (jsonObject != null) {
                                            if (jsonObject.getInt("errno") == 0) {
                                                // The row removed is the member whose data was
                                                // captured when the dialog was opened.
                                                userList.remove(data);

                                                adapter.notifyDataSetChanged();
                                                team.showShortToast(jsonObject.getString("errstr"));
                                            } else {
                                                team.showToast(jsonObject.getString("errstr"));
                                            }
                                        } else {
                                            team.showDefaultNetworkError();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                }
                // The dialog closes on either button, right away, while any delete request runs on
                // its own.
                confirmDialog.dismiss();
            }
        }, operation, "", "取消", "确定");
        confirmDialog.show();
    }

    @Override
    public void onSecondaryAction(String operation, final Map<String, Object> data, final int i) {
        // The dialog opens with the member's current username; the right_click button submits
        // through submitTag with the row data and index i, and any other button only closes the
        // dialog.
        userActionDialog = new TagDialog(team, new TagDialog.ButtonListener() {
            @Override
            public void onButtonClick(View view) {
                if (view.getId() == R.id.right_click) {
                    userActionDialog.submitTag(subscription, data, i);
                } else {
                    userActionDialog.dismiss();
                }
            }
        }, operation, this, data.get("username").toString());
        userActionDialog.show();
    }

    @Override
    public void onAction(String newUsername, int postion) {
        Map<String, Object> user = userList.get(postion);
        user.put("username", newUsername);
        userList.remove(postion);
        userList.add(postion, user);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // The keyboard is closed before super.onDestroy(), and open dialogs are dismissed after it.
        team.toggleSoftInput(false, searchInput);
        // Dialogs are dismissed through the activity after super.onDestroy().
        super.onDestroy();
        team.dismissDialog(userActionDialog);
        team.dismissDialog(confirmDialog);
    }
}
