/*
 * Edits a team member's tag in a dialog and sends it to the server. onCreate fills the edit field
 * with the initial text and tracks whether it holds text, which sets the confirm button's color.
 * The caller's ButtonListener receives clicks on the confirm and cancel views and is expected to
 * call submitTag. submitTag runs the update off the main thread and handles the result on the main
 * thread; on success it passes the new tag to the ReplyActionListener and dismisses. dismiss
 * clears the field and unsubscribes both held subscriptions.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.team.fragment.ReplyActionListener;
import com.zenvivik.android.util.EmojiInputFilter;

import rx.Subscription;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Dialog for adding tags to team members
 */
public class TagDialog extends Dialog implements View.OnClickListener {
    
    // Components
    private ImageView loadingView;
    private TextView confirmButton;
    private TextView titleView;
    private TextView errorView;
    private EditText editText;
    
    // Data
    private String title = "";
    /**
     * True once the field holds text, so the confirm color changes only when the field flips
     * between empty and non-empty.
     */
    private boolean hasText = false;
    private String initialText;
    private TeamBase teamBase;
    private ButtonListener listener;
    /**
     * Subscription handed in by the caller; it is kept only so that dismiss can release it.
     */
    private Subscription callback;
    /**
     * Subscription for the tag request started in submitTag.
     */
    private Subscription request;
    private ReplyActionListener tagCallback;
    
    /**
     * Interface for handling button click events
     */
    public interface ButtonListener {
        void onButtonClick(View view);
    }
    
    @Override
    public void onClick(View view) {
        listener.onButtonClick(view);
    }
    
    /**
     * Constructor for TagDialog
     *
     * @param teamBase The parent activity
     * @param listener The button click listener
     * @param title The dialog title
     * @param listener2 The callback for tag actions
     * @param initialText The initial text for the tag
     */
    public TagDialog(TeamBase teamBase, ButtonListener listener, String title,
            ReplyActionListener listener2, String initialText) {
        super(teamBase, R.style.ForumDetailDialog);
        this.teamBase = teamBase;
        this.listener = listener;
        this.initialText = initialText;
        this.title = title;
        this.tagCallback = listener2;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_tag);
        
        // Initialize views
        editText = (EditText) findViewById(R.id.edit);
        loadingView = (ImageView) findViewById(R.id.loading);
        confirmButton = (TextView) findViewById(R.id.right);
        errorView = (TextView) findViewById(R.id.error);
        titleView = (TextView) findViewById(R.id.top);
        
        // Set content
        titleView.setText(title);
        editText.setText(initialText);
        // Puts the cursor after the initial text; initialText must not be null, or this line
        // throws.
        editText.setSelection(initialText.length());
        editText.setFilters(new InputFilter[] {new EmojiInputFilter()});
        
        // Set text change listener
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Not used
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                // Not used
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Hide error view when text changes
                if (errorView.isShown()) {
                    errorView.setVisibility(View.GONE);
                }
                
                // Update confirm button state based on text content
                if (hasText && s.length() == 0) {
                    hasText = false;
                    confirmButton.setTextColor(android.support.v4.content.ContextCompat.getColor(teamBase,
                            R.color.changgray));
                } else if (!hasText && s.length() > 0) {
                    hasText = true;
                    confirmButton.setTextColor(android.support.v4.content.ContextCompat.getColor(teamBase,
                            R.color.newblue));
                }
                
                // Handle special case for "username" text
                if (s.toString().equals("username")) {
                    hasText = false;
                    confirmButton.setTextColor(android.support.v4.content.ContextCompat.getColor(teamBase,
                            R.color.changgray));
                }
            }
        });
        
        // Set click listeners
        findViewById(R.id.right_click).setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }
    
    /**
     * Display error message
     *
     * @param string The error message to display
     */
    public void showError(String string) {
        errorView.setText(string);
        errorView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void dismiss() {
        // editText is still null if the dialog was never created, hence the check; clearing it
        // means a reused dialog starts out empty.
        if (editText != null) {
            editText.setText("");
        }
        if (callback != null) {
            callback.unsubscribe();
        }
        if (request != null) {
            request.unsubscribe();
        }
        super.dismiss();
    }
    
    /**
     * Submit tag to server
     *
     * @param callback2 Subscription released when the dialog is dismissed
     * @param requestParams The request parameters
     * @param position The position in the list
     */
    public void submitTag(Subscription callback2,
            final Map<String, Object> requestParams, final int position) {
        callback = callback2;
        // The tag is read and trimmed once on the main thread before the background call, so later
        // edits don't change what is sent.
        final String tagText = editText.getText().toString().trim();
        teamBase.showRotatingView(loadingView);
        
        // fromCallable runs the API call on the io scheduler and delivers the result on the main
        // thread, where the loading view and the error text can be changed. requestParams must
        // contain tuid and uid, and teamBase.requestParams must contain teamid; a missing key
        // throws inside the callable and arrives in onError.
        request = rx.Observable.fromCallable(new Callable<JSONObject>() {
            public JSONObject call() {
                return requestTag();
            }
            
            public JSONObject requestTag() {
                return new ApiClient(teamBase)
                        .updateTeamName(tagText, requestParams.get("tuid").toString(),
                                requestParams.get("uid").toString(),
                                teamBase.requestParams.get("teamid"));
            }
        })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                        // Not used
                    }
                    
                    @Override
                    public void onError(Throwable e) {
                        // onError and onNext both hide the spinner first, so it stops whatever the
                        // outcome.
                        teamBase.hideRotatingView(loadingView);
                        showError("网络不给力");
                    }
                    
                    @Override
                    public void onNext(JSONObject jsObj) {
                        teamBase.hideRotatingView(loadingView);
                        try {
                            // An errno of 0 means success: the callback gets the trimmed tag and
                            // its list position before dismiss clears the field and unsubscribes.
                            // Any other errno shows the server's errstr, and a null response shows
                            // the generic network message.
                            if (jsObj != null
                                    && jsObj.getInt("errno") == 0) {
                                tagCallback.onAction(tagText, position);
                                dismiss();
                            } else {
                                if (jsObj != null) {
                                    showError(jsObj.getString("errstr"));
                                } else {
                                    showError("网络不给力");
                                }
                            }
                        } catch (Exception e) {
                            // A response without errno or errstr ends here. The spinner is already
                            // hidden and a generic error is shown.
                            e.printStackTrace();
                            showError("网络不给力");
                        }
                    }
                });
    }
}
