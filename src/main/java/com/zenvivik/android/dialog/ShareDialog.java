package com.zenvivik.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ByteLengthUtil;
import com.zenvivik.android.util.EmojiInputFilter;

/**
 * Dialog for sharing content with additional remarks
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    // Components
    private ImageView iconView;
    private TextView confirmButton;
    private TextView titleView;
    private TextView errorView;
    private EditText editText;
    
    // Data
    private String name = "";
    private boolean hasText = false;
    private ButtonListener listener;
    private Activity activity;
    
    /**
     * Interface for handling button click events
     */
    public interface ButtonListener {
        void onButtonClick(View view);
    }

    /**
     * Constructor for ShareDialog
     *
     * @param activity The parent activity
     * @param listener The button click listener
     * @param name The team or group name to share to
     */
    public ShareDialog(Activity activity, ButtonListener listener, String name) {
        super(activity, R.style.ForumDetailDialog);
        this.activity = activity;
        this.listener = listener;
        this.name = name;
    }

    @Override
    public void onClick(View view) {
        listener.onButtonClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the tag dialog layout. R.id.loading is exposed as an icon through getIconView.
        setContentView(R.layout.dialog_add_tag);

        // Initialize views
        editText = (EditText) findViewById(R.id.edit);
        iconView = (ImageView) findViewById(R.id.loading);
        confirmButton = (TextView) findViewById(R.id.right);
        errorView = (TextView) findViewById(R.id.error);
        titleView = (TextView) findViewById(R.id.top);

        // Set content
        titleView.setText("分享到  " + name);
        editText.setHint("给团队伙伴的留言");
        // 65 dp is converted to pixels to make the box taller for a multi-line message.
        editText.getLayoutParams().height = ActivityNavigator.dpToPx(activity, 65);
        // Text starts at the top of the taller box instead of being centred.
        editText.setGravity(Gravity.TOP);
        // The error text is set once here. validateInput only toggles its visibility, and the next
        // edit hides it again.
        errorView.setText("不能超过100字");
        // This replaces any filters from the layout, including a maxLength.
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
            }
        });
        
        // Set confirm button color
        confirmButton.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.newblue));
        
        // Set click listeners
        findViewById(R.id.right_click).setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    /**
     * Validate input text length
     *
     * @return true if valid, false otherwise
     */
    public boolean validateInput() {
        // The limit is 200 as counted by ByteLengthUtil.getGbkLength, not the plain character
        // count.
        if (ByteLengthUtil.getGbkLength(editText.getText()) > 200) {
            errorView.setVisibility(View.VISIBLE);
            return false;
        }
        return true;
    }

    /**
     * Get the text entered in the edit text
     *
     * @return The edit text content
     */
    public String getText() {
        // Returned untrimmed, unlike TagDialog, which trims before sending.
        return editText.getText().toString();
    }
    
    /**
     * Get the icon view
     *
     * @return The icon view
     */
    public ImageView getIconView() {
        return iconView;
    }
}
