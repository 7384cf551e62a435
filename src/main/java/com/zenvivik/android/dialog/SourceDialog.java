/*
 * Shows a small dialog with an author line and a source line, each with a label prefix, plus an
 * exit view that hides the dialog. The author and source fields are read in onCreate, so they must
 * hold non-null values before the dialog is first shown. An empty value hides its line.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvivik.android.R;

/**
 * Dialog for displaying author and source information
 */
public class SourceDialog extends Dialog {
    
    // Components
    TextView titleView;
    TextView contentView;
    TextView exitView;
    private View divider;
    
    // Data
    String author;
    String source;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_source);
        
        // Initialize views
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        exitView = findViewById(R.id.tv_exit);
        divider = findViewById(R.id.v_middle);
        
        // Set author information
        if (!author.equals("")) {
            titleView.setText("作者:" + author);
        } else {
            titleView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        
        // Set source information
        if (!source.equals("")) {
            contentView.setText("来源:" + source);
        } else {
            contentView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        
        // Set exit button click listener
        exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }
    
    protected SourceDialog(Context context) {
        super(context);
    }
}
