/*
 * Shared base for team content screens: it gates actions on the team's canadd value and runs
 * confirm-then-request flows. checkMemberPermission and showPopupMenu store the activity that
 * showConfirmDialog later uses, so one of them must run first. showConfirmDialog sends an apply
 * request or one of three delete requests on an io thread, chosen by the right-button label and
 * the message. On success it updates requestParams flags. showPopupMenu maps each menu item to an
 * edit, share or delete action by contentType.
 */
package com.zenvivik.android.team.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.PostDetailDialog;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public abstract class TeamBaseFragment extends com.zenvivik.android.fragment.BaseFragment {

    private TeamBase activity;
    protected JSONObject teamData;
    private PostDetailDialog popupMenu;
    private MessageDialog dialog;
    /**
     * Set by subclasses. It chooses the action wording, the popup's role and which menu actions
     * run. An empty value matches none of the types, so every menu item only closes the menu.
     */
    protected String contentType = "";

    /**
     * Returns true only for canadd "2". Values "0", "1" and "4" show a dialog and return false;
     * any other value returns false with no dialog. The three types in the first test share one
     * action word instead of using contentType itself.
     */
    public boolean checkMemberPermission(TeamBase activity) {
        this.activity = activity;
        String action = "";
        if (contentType.startsWith("大事记") || contentType.equals("排行榜") || contentType.equals("分享文章"))
            action = "回复";
        else action = contentType;
        // canadd: "0" members only, "1" may apply to join, "2" allowed, "4" application pending
        if (activity.requestParams.get("canadd").equals("0"))
            showConfirmDialog("只允许该团队成员参与" + action, "", "", "知道了");
        else if (activity.requestParams.get("canadd").equals("1"))
            showConfirmDialog("加入之后，才能参与" + action, "", "取消", "申请加入");
        else if (activity.requestParams.get("canadd").equals("2"))
            return true;
        else if (activity.requestParams.get("canadd").equals("4"))
            showConfirmDialog("申请已提交，团队长通过后才能参与" + action, "", "", "知道了");
        return false;
    }

    /**
     * Only the right button acts, and not when it carries the acknowledge label used by the canadd
     * "0" and "4" dialogs. Every click dismisses the dialog.
     */
    protected void showConfirmDialog(final String message, String subtitle, final String leftText, final String rightText) {
        dialog = new MessageDialog(activity, new MessageDialog.ButtonListener() {
            @Override
            public void onButtonClick(View view) {
                if (view.getId() == R.id.right) {
                    // The loading text depends on the label: the apply label comes from the canadd
                    // "1" dialog, and the confirm label is passed by the delete prompts in
                    // showPopupMenu.
                    if (rightText.equals("申请加入")) activity.showLoading("申请中");
                    else if (rightText.equals("确定")) activity.showLoading("删除中");
                    if (!rightText.equals("知道了")) {
                        subscription = rx.Observable.fromCallable(new Callable() {
                            @Override
                            public Object call() {
                                return requestData();
                            }

                            public JSONObject requestData() {
                                JSONObject jsonObject = null;
                                // Apply is chosen by label and deletes by exact message text, so
                                // each delete prompt's message must match a branch here; when none
                                // matches, null is returned.
                                if (rightText.equals("申请加入"))
                                    jsonObject = new ApiClient(activity).applyJoinTeam(activity.requestParams.get("teamid"));
                                else if (message.equals("删除该问答"))
                                    jsonObject = new ApiClient(activity).deleteTopic(activity.requestParams.get("teamid"), activity.requestParams.get("topicid"));
                                else if (message.equals("删除该留言"))
                                    jsonObject = new ApiClient(activity).deleteMessage(activity.requestParams.get("teamid"), activity.requestParams.get("messageid"));
                                else if (message.equals("删除团队大事记"))
                                    jsonObject = new ApiClient(activity).deleteRecord(activity.requestParams.get("teamid"), activity.requestParams.get("objectid"));
                                return jsonObject;
                            }
                        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                activity.hideLoading();
                                activity.showDefaultNetworkError();
                            }

                            @Override
                            public void onNext(JSONObject jsonObject) {
                                activity.hideLoading();
                                try {
                                    if (jsonObject.getInt("errno") == 0) {
                                        activity.showShortToast(jsonObject.getString("errstr"));
                                        // After a delete, need_update is set in requestParams and
                                        // this screen closes through goBack.
                                        if (rightText.equals("确定")) {
                                            activity.requestParams.put("need_update", "");
                                            goBack();
                                        }
                                        if (rightText.equals("申请加入")) {
                                            // Marks the application as pending so the next
                                            // checkMemberPermission shows the pending dialog.
                                            // canadd_change is put with an empty value as a flag.
                                            activity.requestParams.put("canadd", "4");
                                            activity.requestParams.put("canadd_change", "");
                                        }
                                    } else
                                        activity.showToast(jsonObject.getString("errstr"));
                                } catch (Exception e) {
                                    activity.showDefaultNetworkError();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
                dialog.dismiss();
            }
        }, message, subtitle, leftText, rightText);
        dialog.show();
    }

    /**
     * A second call while the menu is showing closes it instead of rebuilding it. role is "2" only
     * for the contentType checked just below and "1" otherwise, and it is passed with the fixed
     * title to PostDetailDialog.
     */
    protected void showPopupMenu(final TeamBase activity) {
        this.activity = activity;
        if (popupMenu != null && popupMenu.isShowing())
            popupMenu.dismiss();
        else {
            String role = "1";
            if (contentType.equals("大事记发布者")) role = "2";
            popupMenu = new PostDetailDialog(activity, R.style.ThreadSuccessDialog, new PostDetailDialog.ItemClickListener() {
                @Override
                public void onItemClick(View v) {
                    // What each item does depends on contentType. For types with the shared
                    // prefix, item1 shares, item2 opens the record editor and item3 asks to
                    // delete. For the two other types, item1 opens an editor and item2 asks to
                    // delete. Each branch closes the menu afterwards.
                    switch (v.getId()) {
                        case R.id.ll_titile_popup_item1:
                            if (contentType.equals("问答"))
                                activity.addFragment(new TopicEditFragment());
                            else if (contentType.equals("留言"))
                                activity.addFragment(new SendMessageFragment());
                            else if (contentType.startsWith("大事记")) {
                                activity.showShareDialog(teamData);
                            }
                            popupMenu.dismiss();
                            break;
                        case R.id.ll_titile_popup_item2:
                            if (contentType.equals("问答"))
                                showConfirmDialog("删除该问答", "", "取消", "确定");
                            else if (contentType.equals("留言"))
                                showConfirmDialog("删除该留言", "", "取消", "确定");
                            else if (contentType.startsWith("大事记"))
                                activity.addFragment(new SendMemorabiliaFragment());
                            popupMenu.dismiss();
                            break;
                        case R.id.ll_titile_popup_item3:
                            if (contentType.startsWith("大事记"))
                                showConfirmDialog("删除团队大事记", "", "取消", "确定");
                            popupMenu.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            }, "问答", role);
            // Sets gravity on the window's attribute object before show, anchoring the menu to the
            // top right.
            LayoutParams layout = popupMenu.getWindow().getAttributes();
            layout.gravity = Gravity.RIGHT | Gravity.TOP;
            popupMenu.show();
        }
    }

    protected abstract void showFooter();

    public abstract void onStateChanged(int state);
}
