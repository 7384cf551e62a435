/*
 * Provides the shared compose screen for posting team content: the view is inflated from a
 * subclass layout, the common widgets are bound, and the subclass then fills in its own content.
 * Typing updates messageText and asks the subclass to recolor the send button and set hasContent,
 * which gates sending. Pressing send builds and posts the request on an IO thread through the
 * subclass's buildRequestJson and handles the server reply on the main thread. Cancelling asks for
 * confirmation before the subclass's finishEditing closes the screen, and onDestroy releases the
 * last request and any open confirm dialog.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.util.EmojiInputFilter;

import rx.Observer;
import rx.Subscription;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public abstract class BaseSendFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds the request started last; onDestroy unsubscribes it so its callbacks no longer run
     * after the fragment is gone.
     */
    protected Subscription subscription;
    private TeamBase team;
    protected TextView titleText, sendText, cancelView;
    /**
     * Set only by subclasses' updateSendButton; while false, a tap on send does nothing.
     */
    protected boolean hasContent = false;
    protected EditText messageEdit;
    protected ImageView loadingView;
    /**
     * Mirrors the edit box, refreshed by the text watcher after every change, and is the text
     * subclasses send.
     */
    protected String messageText = "";
    protected Mresult result = new Mresult();
    protected ImageView emptyImage;
    protected TextView emptyText1;
    protected TextView emptyText2;
    protected LinearLayout emptyLayout;
    protected MessageDialog confirmDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initViews binds sendText and messageEdit before setupContent runs,
        // because a subclass that prefills messageEdit there fires the text watcher, which calls
        // updateSendButton on sendText.
        View view = inflater.inflate(getLayoutId(), container, false);
        titleText = (TextView) view.findViewById(R.id.tv_title_text);
        initViews(view, team);
        initEmptyViews(view);
        setupContent(view, savedInstanceState);
        return view;
    }

    protected void initEmptyViews(View view) {
        emptyText1 = (TextView) view.findViewById(R.id.empty_text1);
        emptyText2 = (TextView) view.findViewById(R.id.empty_text2);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_view);
        emptyImage = (ImageView) view.findViewById(R.id.empty_img);
    }

    @Override
    public void onDestroy() {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }

    protected void initViews(View view, TeamBase team) {
        // This is whatever an earlier setTeam call stored; subclasses call setTeam again inside
        // setupContent, and onClick uses the value held then.
        this.team = team;
        sendText = (TextView) view.findViewById(R.id.tv_send);
        cancelView = (TextView) view.findViewById(R.id.tv_cancel);
        messageEdit = (EditText) view.findViewById(R.id.message);
        loadingView = (ImageView) view.findViewById(R.id.iv_loading);
        messageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                messageText = s.toString();
                updateSendButton();
            }
        });
        // setFilters replaces the whole filter array, so any filters the layout declared for this
        // field give way to this single one.
        InputFilter[] filters = new InputFilter[]{new EmojiInputFilter()};
        messageEdit.setFilters(filters);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cancelView.setOnClickListener(this);
        sendText.setOnClickListener(this);
    }

    public void setTeam(TeamBase team) {
        this.team = team;
    }

    protected abstract void updateSendButton();

    protected abstract void setupContent(View view, Bundle savedInstanceState);

    protected abstract int getLayoutId();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // The left button closes the screen via finishEditing; either button dismisses the
                // dialog, so the other one simply returns to editing.
                confirmDialog = new MessageDialog(team, new MessageDialog.ButtonListener() {
                    @Override
                    public void onButtonClick(View v) {
                        if (v.getId() == R.id.left) {
                            finishEditing();
                        }
                        confirmDialog.dismiss();
                    }
                }, "取消发布", "", "确定", "继续编辑");
                confirmDialog.show();
                break;
            case R.id.tv_send:
                // With nothing to send the tap is ignored, leaving the button and spinner
                // untouched.
                if (!hasContent) {
                    return;
                }
                // Send stays disabled with a spinner until a reply or error arrives, and both
                // paths make it clickable again, so repeated taps do not start a second request
                // meanwhile.
                sendText.setClickable(false);
                team.showRotatingView(loadingView);
                // buildRequestJson runs on an IO scheduler because subclasses make the network
                // call there; the reply is observed on the main thread so views can be touched.
                subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
                    @Override
                    public JSONObject call() {
                        return buildPayload();
                    }

                    public JSONObject buildPayload() {
                        return buildRequestJson();
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, including an exception thrown by buildRequestJson, lands
                        // here: spinner hidden, send re-enabled, generic network error shown.
                        team.hideRotatingView(loadingView);
                        sendText.setClickable(true);
                        team.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            team.hideRotatingView(loadingView);
                            // errno 0 means success: the flags written to the activity's shared
                            // requestParams are need_update "1", and iseditsuccess "2" when
                            // objecttype is "16", otherwise "1"; then the keyboard is hidden and
                            // the screen closed. Any other errno shows the server's errstr and
                            // keeps the user editing.
                            int errno = jsonObject.getInt("errno");
                            if (errno == 0) {
                                team.showShortToast(jsonObject.getString("errstr"));
                                team.requestParams.put("need_update", "1");
                                if (team.requestParams.containsKey("objecttype")
                                        && team.requestParams.get("objecttype").equals("16")) {
                                    team.requestParams.put("iseditsuccess", "2");
                                } else {
                                    team.requestParams.put("iseditsuccess", "1");
                                }
                                team.toggleSoftInput(false, messageEdit);
                                finishEditing();
                            } else {
                                team.showToast(jsonObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            team.showDefaultNetworkError();
                            e.printStackTrace();
                        }
                        sendText.setClickable(true);
                    }
                });
                break;
        }
    }

    protected abstract JSONObject buildRequestJson();

    protected abstract void finishEditing();
}
