/*
 * Composes a new team message or edits an existing one, chosen by whether requestParams holds
 * messageid; the base class handles sending, the button state flag and closing.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.View;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;

import java.util.Map;

import org.json.JSONObject;

public class SendMessageFragment extends BaseSendFragment {
    private TeamBase team;
    private boolean isEditing = false;

    @Override
    protected int getLayoutId() {
        return R.layout.send_message;
    }

    @Override
    protected void setupContent(View view, Bundle savedInstanceState) {
        team = (TeamBase) getActivity();
        setTeam(team);
        Map<String, String> requestParams = team.requestParams;
        // A messageid means editing: the stored message is prefilled, firing the base text watcher
        // so messageText and the button update, with the cursor at the end.
        if (requestParams.containsKey("messageid")) {
            titleText.setText("编辑留言");
            isEditing = true;
            messageEdit.setText(requestParams.get("message"));
            messageEdit.setSelection(requestParams.get("message").length());
        } else {
            titleText.setText("发留言");
        }
    }

    @Override
    protected void finishEditing() {
        if (team != null) {
            team.popFragment();
        }
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard before the base teardown unsubscribes the request and dismisses its
        // dialog.
        team.toggleSoftInput(false, messageEdit);
        super.onDestroy();
    }

    @Override
    protected JSONObject buildRequestJson() {
        Map<String, String> requestParams = team.requestParams;
        // Runs on the base class's IO thread; the text is stored as message in requestParams after
        // the call returns, whatever the errno.
        JSONObject object = (isEditing) ? new ApiClient(team).updateMessage(messageText, requestParams.get("messageid"))
                : new ApiClient(team).sendMessage(requestParams.get("teamid"), messageText);
        team.requestParams.put("message", messageText);
        return object;
    }

    @Override
    protected void updateSendButton() {
        // The color changes only on transitions between empty and non-empty text, and hasContent
        // follows it, so send works once any text is typed.
        if (hasContent && messageText.length() == 0) {
            sendText.setTextColor(android.support.v4.content.ContextCompat.getColor(team, R.color.changgray));
            hasContent = false;
        } else if (!hasContent && messageText.length() > 0) {
            sendText.setTextColor(android.support.v4.content.ContextCompat.getColor(team, R.color.newblue));
            hasContent = true;
        }
    }
}
