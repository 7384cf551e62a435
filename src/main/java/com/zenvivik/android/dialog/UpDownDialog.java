/*
 * Shows a two-choice dialog in the ForumDetailDialog style whose up and down views both pass their
 * clicks, as the tapped view, to the ItemClickListener; the dialog does not close itself on a
 * choice.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zenvivik.android.R;

public class UpDownDialog extends Dialog implements
		android.view.View.OnClickListener {

	private ItemClickListener listener;

	Context context;

	public UpDownDialog(Context context, ItemClickListener listener) {
		super(context, R.style.ForumDetailDialog);
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_up_down);
		findViewById(R.id.up).setOnClickListener(this);
		findViewById(R.id.down).setOnClickListener(this);
	}

	/**
	 * The listener tells up from down by the view's id.
	 */
	public void onClick(android.view.View v) {
		listener.onItemClick(v);
	}

	public interface ItemClickListener {
		public void onItemClick(android.view.View v);
	}

}
