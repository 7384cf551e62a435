/*
 * A two-button confirmation dialog whose layout depends on the right button's text; every button
 * click goes back to a listener the caller supplies. The constructor only stores the texts, and
 * onCreate finds the views and fills them when the dialog is first created.
 */
package com.zenvivik.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvivik.android.R;

public class CancelSubscribeDialog extends Dialog implements
		android.view.View.OnClickListener {

	private Button leftButton;
	private Button rightButton;
	private TextView titleView;
	private String title;
	private String rightText;
	private String leftText;
	Context context;
	private DialogClickListener listener;

	public CancelSubscribeDialog(Context context, int theme, String title, String rightText, String leftText,
			DialogClickListener listener) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		this.title  = title;
		this.rightText = rightText;
		this.leftText = leftText;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// rightText must be non-null here. When it equals this exact save label, the
		// keep_thread_dialog layout is used with its own texts, and title and leftText are
		// ignored.
		if(rightText.equals("保存文章")){
			setContentView(R.layout.keep_thread_dialog);
			leftButton = (Button) findViewById(R.id.bt_cannel_subscribe_cannel);
			rightButton = (Button) findViewById(R.id.bt_cannel_subscribe_exit);
			leftButton.setOnClickListener(this);
			rightButton.setOnClickListener(this);
		}else{
			setContentView(R.layout.cannel_subscribe);
			leftButton = (Button) findViewById(R.id.left);
			rightButton = (Button) findViewById(R.id.right);
			// The stored context is used here to resolve the grey color for the right button.
			rightButton.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.changgray));
			titleView = (TextView) findViewById(R.id.top);
			TextView text = (TextView)findViewById(R.id.down);
			text.setVisibility(View.GONE);
			
			// The texts are applied only when all three are non-null; otherwise the layout's
			// default texts stay.
			if(title != null && rightText != null && leftText != null){
				titleView.setText(title);
				rightButton.setText(rightText);
				leftButton.setText(leftText);
			}
			leftButton.setOnClickListener(this);
			rightButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View view) {
		// The clicked button is passed on unchanged, so the listener tells left from right by view
		// id. Dismissing the dialog is also left to the listener.
		listener.onButtonClick(view);

	}

	public interface DialogClickListener {
		void onButtonClick(View view);
	}

}
