/*
 * Offers tappable rows and reports the tapped row to a caller-supplied listener. With the default
 * empty type, all three rows keep the layout's texts and icons. The type "avatar" hides the third
 * row and relabels the first two as local upload and camera upload, with matching icons. The
 * dialog never dismisses itself on a tap; the listener receives the row view and can tell the rows
 * apart by id.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;

public class EditDatumDialog extends Dialog implements View.OnClickListener{
	private RelativeLayout item1Layout,item2Layout,item3Layout;
	private TextView item1Text,item2Text,item3Text;
	private ImageView item1Icon,item2Icon,item3Icon;
	Context context;
	private ItemClickListener listener;
	/**
	 * Empty by default, so the three-row layout is kept. The second constructor must not pass
	 * null, since onCreate calls type.equals.
	 */
	private String type = "";
	public EditDatumDialog(Context context, int theme,ItemClickListener listener) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
	}
	
	public EditDatumDialog(Context context, int theme,String type,ItemClickListener listener) {
		super(context, theme);
		this.context = context;
		this.listener = listener;
		this.type = type;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_datum_dialog);
		this.setCancelable(true);
		item1Layout = (RelativeLayout) findViewById(R.id.rl_edit_datum_item1);
		item2Layout = (RelativeLayout) findViewById(R.id.rl_edit_datum_item2);
		item3Layout = (RelativeLayout) findViewById(R.id.rl_edit_datum_item3);
		item1Text = (TextView) findViewById(R.id.tv_edit_datum_item1);
		item2Text = (TextView) findViewById(R.id.tv_edit_datum_item2);
		item3Text = (TextView) findViewById(R.id.tv_edit_datum_item3);
		item1Icon = (ImageView) findViewById(R.id.iv_edit_datum_item1);
		item2Icon = (ImageView) findViewById(R.id.iv_edit_datum_item2);
		item3Icon = (ImageView) findViewById(R.id.iv_edit_datum_item3);
		
		if (type.equals("avatar")) {
			item3Layout.setVisibility(View.GONE);
			item1Text.setText("本地上传");
			item2Text.setText("拍照上传");
			item1Icon.setBackgroundResource(R.drawable.edit_datum_icon_photo);
			item2Icon.setBackgroundResource(R.drawable.edit_datum_icon_shoot);
		}
		
		// The third row is wired even when it is hidden. A GONE view receives no taps, so in
		// avatar mode only two rows report.
		item1Layout.setOnClickListener(this);
		item2Layout.setOnClickListener(this);
		item3Layout.setOnClickListener(this);
	}

	public interface ItemClickListener {
		public void onItemClick(View currentView);
	}

	@Override
	public void onClick(View v) {
		listener.onItemClick(v);
	}
}
