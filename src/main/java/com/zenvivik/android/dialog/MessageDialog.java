/*
 * Shows a confirm dialog with a title, an optional message, an optional left button, a right
 * button and an optional status icon. The constructors only store the texts and the listener.
 * Views are looked up and filled in onCreate, so the stored values must be set before the dialog
 * is first shown. Both buttons send their clicks to one ButtonListener, which tells them apart by
 * the clicked view; onClick does nothing else, so any dismissing is up to the listener.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.util.ImageLoader2;

/**
 * Custom dialog for displaying messages with confirmation buttons
 */
public class MessageDialog extends Dialog implements View.OnClickListener {
    
    // Components
    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;
    private Button leftButton;
    private Button rightButton;
    
    // Data
    private String title = "";
    private String message = "";
    private String leftText = "";
    private String rightText = "";
    private int iconType = -1; // -1: no icon, 0: error, 1: success
    private ButtonListener listener;
    private Context context;
    
    /**
     * Interface for handling button click events
     */
    public interface ButtonListener {
        void onButtonClick(View view);
    }
    
    /**
     * Constructor with basic parameters
     */
    public MessageDialog(Context context, ButtonListener listener, String title,
            String message, String helpText, String okText) {
        // Both constructors use the same theme; helpText fills the left button and okText fills
        // the right one.
        super(context, R.style.ForumDetailDialog);
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.leftText = helpText;
        this.rightText = okText;
    }
    
    /**
     * Constructor with additional icon parameter
     */
    public MessageDialog(Context context, ButtonListener listener, String title,
            String message, String helpText, String okText, int iconType) {
        super(context, R.style.ForumDetailDialog);
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.leftText = helpText;
        this.rightText = okText;
        this.iconType = iconType;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cannel_subscribe);
        
        // Initialize views
        iconView = findViewById(R.id.img);
        titleView = findViewById(R.id.top);
        messageView = findViewById(R.id.down);
        leftButton = findViewById(R.id.left);
        rightButton = findViewById(R.id.right);
        
        // Set click listeners
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        
        // Set content
        titleView.setText(title);
        
        // An empty message sets the message view to GONE so it takes no space; a null message
        // throws here because equals is called on it.
        if (message.equals("")) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        
        // With no left text the divider line is hidden too, which leaves the right button alone in
        // the row.
        if (leftText.equals("")) {
            leftButton.setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        } else {
            leftButton.setText(leftText);
        }
        
        rightButton.setText(rightText);
        
        // Set icon if specified
        if (iconType != -1) {
            iconView.setVisibility(View.VISIBLE);
            if (iconType == 0) {
                ImageLoader2.loadImage(R.drawable.error, iconView, context);
            } else if (iconType == 1) {
                ImageLoader2.loadImage(R.drawable.success, iconView, context);
            }
        }
    }
    
    @Override
    public void onClick(View view) {
        // Both buttons end up here, and the listener can compare the view's id with R.id.left or
        // R.id.right.
        listener.onButtonClick(view);
    }
}
