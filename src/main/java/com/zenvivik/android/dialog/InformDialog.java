/*
 * Shows a report form with six radio options, a free-text box and a commit area, and hands user
 * actions to two listeners supplied at construction. onCreate finds the views and links the text
 * box's focus to the color of a separate border image. It preselects the sixth option and only
 * then registers the radio and click listeners. Callers read the typed text through getContent and
 * control a spinning loading image with showLoading and hideLoading; dismiss also stops that
 * spinner.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.view.RadioGroup;

public class InformDialog extends Dialog implements android.view.View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
	Context context;

	public InformDialog(Context context, int theme, InformClickListener clickListener, InformRadioListener radioListener)
	{
		super(context, theme);
		this.context = context;
		this.clickListener = clickListener;
		this.radioListener = radioListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forum_detail_custom_inform_dialog);

		radioGroup = (RadioGroup) findViewById(R.id.rg_inform_dialog_group);
		radioButton1 = (RadioButton) findViewById(R.id.rb_inform_dialog_radio1);
		radioButton2 = (RadioButton) findViewById(R.id.rb_inform_dialog_radio2);
		radioButton3 = (RadioButton) findViewById(R.id.rb_inform_dialog_radio3);
		radioButton4 = (RadioButton) findViewById(R.id.rb_inform_dialog_radio4);
		radioButton5 = (RadioButton) findViewById(R.id.rb_inform_dialog_radio5);
		radioButton6 = (RadioButton) findViewById(R.id.rb_inform_dialog_radio6);

		contentInput = (EditText) findViewById(R.id.et_inform_dialog_content);

		contentBorder = (ImageView) findViewById(R.id.iv_inform_dialog_content);
		loadingImage = (ImageView) findViewById(R.id.iv_inform_dialog_loading);

		commitLayout = (RelativeLayout) findViewById(R.id.bt_inform_dialog_commit);

		// Focus changes recolor the border image: newblue while the box is being edited, the
		// textline color otherwise.
		contentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 获得焦点
				if (hasFocus) {
					 contentBorder.setBackgroundColor(context.getResources().getColor(R.color.newblue));
				}
				// 失去焦点
				else {
					contentBorder.setBackgroundColor(context.getResources().getColor(R.color.textline));
				}

			}
		});
		
		// The default is checked before the listener is registered, so this initial selection is
		// not reported to radioListener.
		radioButton6.setChecked(true);

		radioGroup.setOnCheckedChangeListener(this);
		// A tap on the commit area goes straight to clickListener.onInformSubmit; nothing is
		// validated here.
		commitLayout.setOnClickListener(this);

	}

	InformClickListener clickListener;
	InformRadioListener radioListener;

	public interface InformClickListener
	{
		void onInformSubmit(View v);
	}

	public interface InformRadioListener
	{
		void onRadioChanged(RadioGroup radioGroup, int checkedId);
	}

	private RadioGroup radioGroup;
	private RadioButton radioButton1;
	private RadioButton radioButton2;
	private RadioButton radioButton3;
	private RadioButton radioButton4;
	private RadioButton radioButton5;
	private RadioButton radioButton6;
	private EditText contentInput;
	private RelativeLayout commitLayout;

	private ImageView loadingImage;
	private ImageView contentBorder;

	@Override
	public void onClick(View v)
	{
		this.clickListener.onInformSubmit(v);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		this.radioListener.onRadioChanged(group, checkedId);
	}

	/**
	 * Leading and trailing whitespace are removed, so input made only of spaces returns "".
	 */
	public String getContent()
	{
		return contentInput.getText().toString().trim();
	}

	public void showLoading()
	{
		loadingImage.setVisibility(View.VISIBLE);

		// A LinearInterpolator replaces the animation's default one, so the rotate_360 spin runs
		// at a constant speed with no easing.
		Animation operatingAnim = AnimationUtils.loadAnimation(context.getApplicationContext(), R.anim.rotate_360);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		loadingImage.startAnimation(operatingAnim);
	}

	@Override
	public void dismiss()
	{
		// The spinner is stopped and hidden before closing, so the same dialog shows it hidden
		// when it opens again.
		loadingImage.clearAnimation();
		loadingImage.setVisibility(View.GONE);
		super.dismiss();
	}

	/**
	 * Does the same cleanup as dismiss but leaves the dialog open.
	 */
	public void hideLoading()
	{
		loadingImage.clearAnimation();
		loadingImage.setVisibility(View.GONE);
	}
}
