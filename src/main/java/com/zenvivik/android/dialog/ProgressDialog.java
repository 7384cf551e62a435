/*
 * Shows a spinning circular progress bar in a dialog, optionally pushed down and right by spacer
 * views sized from the constructor's pixel offsets; the spinner animates only between show and
 * dismiss.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenvivik.android.R;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;

public class ProgressDialog extends Dialog{

	private CircleProgressBar progressBar;
	private View topView;
	private View leftView;
	private int leftWidth = 0;
	private int topHeight = 0;
	
	public ProgressDialog(Context context) {
		super(context,R.style.ThreadSuccessDialog);
	}
	
	public ProgressDialog(Context context,int left,int top)
	{
		super(context,R.style.ThreadSuccessDialog);
		leftWidth=left;
		topHeight=top;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_progress);
		
		progressBar=(CircleProgressBar)findViewById(R.id.loadingImageView);
		progressBar.setColorSchemeResources(R.color.newblue,R.color.newred);
		
		// An offset of 0 skips its spacer, so the one-argument constructor never resizes or
		// reveals either spacer.
		if(topHeight!=0)
		{
			topView=findViewById(R.id.top_view);
			topView.getLayoutParams().height=topHeight;
			topView.requestLayout();
			topView.setVisibility(View.VISIBLE);
		}
		
		if(leftWidth!=0)
		{
			leftView=findViewById(R.id.left_view);
			leftView.getLayoutParams().width=leftWidth;
			leftView.requestLayout();
			leftView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void show() {
		super.show();
		// progressBar is assigned in onCreate, which super.show runs on the first show, so
		// starting the spinner must come after that call.
		if(progressBar!=null)
			progressBar.start();
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		if(progressBar!=null)
			progressBar.stop();
	}
	
}
