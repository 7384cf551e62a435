/*
 * Shows a three-button popup menu (share, collect, inform) and forwards every tap to one
 * ForumMenuListener, which receives the tapped View. The constructor stores the labels, and
 * onCreate inflates the layout, applies the labels and picks a mode from informText. With "取消" the
 * third button is hidden; with "大" the divider is shown and the three button paints are kept for
 * highlighting. The highlight methods then mark one button as selected with bold text and the
 * newblue color and set the other two to normal gray, so they need onCreate to have run first.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;

import com.zenvivik.android.R;

public class ForumMenuDialog extends Dialog implements
		android.view.View.OnClickListener {

	private Button shareButton;
	private Button collectButton;
	private Button informButton;
	private View divider;

	private TextPaint sharePaint;
	private TextPaint collectPaint;
	private TextPaint informPaint;

	private ForumMenuListener clickListener;
	private String defaultCollectText = null;
	private String defaultInformText = null;
	private String shareText = null;
	private String collectText = null;
	private String informText = null;
	Context context;

	public interface ForumMenuListener {
		void onMenuItemClick(View v);
	}

	/**
	 * The three labels are stored for onCreate; informText must not be null, because onCreate
	 * calls equals on it.
	 */
	public ForumMenuDialog(Context context, String shareText, String collectText, String informText, int themeResId,
			ForumMenuListener clickListener) {
		super(context, themeResId);
		this.context = context;
		this.clickListener = clickListener;
		this.shareText = shareText;
		this.collectText = collectText;
		this.informText = informText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum_detail_custom_dialog_menu);
		// Tapping outside the menu cancels it, and no listener call is made.
		setCanceledOnTouchOutside(true);

		shareButton = (Button) findViewById(R.id.id_forum_detail_share);
		collectButton = (Button) findViewById(R.id.id_forum_detail_collect);
		informButton = (Button) findViewById(R.id.id_forum_detail_inform);
		divider = findViewById(R.id.line);

		shareButton.setOnClickListener(this);
		collectButton.setOnClickListener(this);
		informButton.setOnClickListener(this);

		if (defaultCollectText != null) {
			collectButton.setText(defaultCollectText);
		}
		if (defaultInformText != null) {
			informButton.setText(defaultInformText);
		}
		if (defaultCollectText != null) {
			collectButton.setText(defaultCollectText);
		}

		// Labels are applied only when all three are given; if any is null, every button keeps its
		// layout text.
		if (shareText != null && collectText != null && informText != null) {
			shareButton.setText(shareText);
			collectButton.setText(collectText);
			informButton.setText(informText);
		}

		// The two mode strings are compared exactly; any other value leaves the inform button and
		// the divider as the layout defines them.
		if (informText.equals("取消")) {
			informButton.setVisibility(View.GONE);
		} else if (informText.equals("大")){
			divider.setVisibility(View.VISIBLE);
			// These paint fields are assigned only in this branch, and highlightShare and
			// highlightInform read them.
			sharePaint = shareButton.getPaint();
			collectPaint = collectButton.getPaint();
			informPaint = informButton.getPaint();
		}
	}

	/**
	 * Needs the "大" mode, since only that branch in onCreate stores the three paints. Fake bold is
	 * set on the paint as well as a bold typeface.
	 */
	public void highlightShare() {
		sharePaint.setFakeBoldText(true);
		collectPaint.setFakeBoldText(false);
		informPaint.setFakeBoldText(false);
		shareButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		collectButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		informButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		shareButton.setTextColor(context.getResources().getColor(R.color.newblue));
		collectButton.setTextColor(context.getResources().getColor(R.color.System_content_text_gray2));
		informButton.setTextColor(context.getResources().getColor(R.color.System_content_text_gray2));
	}

	/**
	 * Changes only typeface and color and reads no paint field, so unlike the other two highlight
	 * methods it does not depend on the "大" branch.
	 */
	public void highlightCollect() {
		shareButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		collectButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		informButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		shareButton.setTextColor(context.getResources().getColor(R.color.System_content_text_gray2));
		collectButton.setTextColor(context.getResources().getColor(R.color.newblue));
		informButton.setTextColor(context.getResources().getColor(R.color.System_content_text_gray2));
	}

	public void highlightInform() {
		sharePaint.setFakeBoldText(false);
		collectPaint.setFakeBoldText(false);
		informPaint.setFakeBoldText(true);
		shareButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		collectButton.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		informButton.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		shareButton.setTextColor(context.getResources().getColor(R.color.System_content_text_gray2));
		collectButton.setTextColor(context.getResources().getColor(R.color.System_content_text_gray2));
		informButton.setTextColor(context.getResources().getColor(R.color.newblue));
	}

	/**
	 * One handler serves all three buttons, so the listener has to tell them apart from the View
	 * it receives.
	 */
	@Override
	public void onClick(View v) {
		this.clickListener.onMenuItemClick(v);
	}

}
