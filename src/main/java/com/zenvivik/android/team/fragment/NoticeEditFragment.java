/*
 * Lets the user edit a team notice using an EditText prefilled from the activity's requestParams,
 * a live counter showing half the GBK length out of 150, and a confirm image that uploads the
 * text. The text watcher stores each new length in lastLength, and the click listener reads it to
 * refuse text over 300. A save runs ApiClient.editNotices on the io scheduler and handles the
 * reply on the main thread. On errno 0 it writes the text back to requestParams under notices,
 * sets edit_notices to 1, hides the keyboard and pops the fragment.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.ByteLengthUtil;
import com.zenvivik.android.util.EmojiInputFilter;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class NoticeEditFragment extends BaseFragment{
	
	private EditText editText;
	
	private TextView textView;
	
	private ImageView iv;
	
	private TextView yesText;
	
	private ImageView loadingIcon;

	/**
	 * GBK length from the most recent text change, or 0 before any change; the confirm click
	 * handler compares it with 300.
	 */
	private int lastLength = 0;
	
	private TeamBase activity;

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_edit_notice;
	}

	@Override
	protected void initContent(View view,Bundle savedInstanceState) {
		activity = (TeamBase) getActivity();
		editText = (EditText)view.findViewById(R.id.edit);
		textView = (TextView)view.findViewById(R.id.text);
		iv = (ImageView)view.findViewById(R.id.iv_yes);
		yesText = view.findViewById(R.id.tv_yes);
		loadingIcon = view.findViewById(R.id.iv_loading);
		
		editText.setFilters(new InputFilter[]{new EmojiInputFilter()});
		
		editText.addTextChangedListener(new TextWatcher() {
			// Records which side of the 300 limit the last change was on, so the counter colour is
			// only switched when the length crosses the limit.
			private boolean morethan300 = false;
			private boolean isChanged = false;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				int length = ByteLengthUtil.getGbkLength(s);
					
				if (!morethan300 && length > 300) {
					textView.setTextColor(ContextCompat.getColor(activity, R.color.newred));
					morethan300=true;
				} else if (morethan300 && length <= 300) {
					textView.setTextColor(ContextCompat.getColor(activity, R.color.changgray));
					morethan300 = false;
				}
				
				if (lastLength == 0) {
					textView.setText(new StringBuffer(String.valueOf((length+1)/2)).append("/150字"));
				}
				
				// Halving rounds odd lengths up: a length of 7 shows 4/150字, 8 shows 4/150字, and
				// 301 shows 151/150字 in red.
				if (length%2 != 0) {
					textView.setText(new StringBuffer(String.valueOf((length+1)/2)).append("/150字"));
				} else if (length == 0) {
					textView.setText("0/150字");
				} else {
					textView.setText(new StringBuffer(String.valueOf(length/2)).append("/150字"));
				}
				
				lastLength = length;
			}
		});
		
		iv.setImageResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
		
		titleText.setText("编辑公告");
		
		// The watcher is already attached, so this setText runs afterTextChanged and the counter
		// and lastLength match the prefilled notice.
		if (activity.requestParams.containsKey("notices")) {
			editText.setText(activity.requestParams.get("notices"));
		}
	}

	@Override
	protected void goBack() {
		// Returns early when initContent never assigned activity; otherwise the keyboard for
		// editText is hidden before the pop.
		if (activity == null) {
			return;
		}
		
		activity.toggleSoftInput(false,editText);
		activity.popFragment();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Uses iv and loadingIcon found in initContent, so that must have run first.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same 300 limit the counter marks in red, so a text shown as 151/150字 is refused
				// here.
				if (lastLength > 300) {
					activity.showToast("公告不能超过150个字");
				} else {
					// The image stays unclickable while the request runs, which blocks a second
					// upload; onError and onNext both restore it and stop the spinner.
					iv.setClickable(false);
					activity.showRotatingView(loadingIcon);
					subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {
						@Override
						public JSONObject call() {
							// Reads teamid and the current text on the io thread at the moment the
							// request starts.
							return new ApiClient(activity).editNotices(activity.requestParams.get("teamid"), editText.getText().toString());
						}
					})
					.subscribeOn(rx.schedulers.Schedulers.io())
					.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(new rx.Observer<JSONObject>() {
						@Override
						public void onCompleted() {

						}

						@Override
						public void onError(Throwable e) {
							iv.setClickable(true);
							activity.hideRotatingView(loadingIcon);
							activity.showDefaultNetworkError();
						}

						@Override
						public void onNext(JSONObject result) {
							iv.setClickable(true);
							activity.hideRotatingView(loadingIcon);
							try {
								if(result != null){
									if(result.getInt("errno") == 0){
										activity.showShortToast(result.getString("errstr"));

										// The saved text and the edit flag go into the shared
										// requestParams before goBack, so they are in place once
										// this fragment is popped.
										activity.requestParams.put("notices", editText.getText().toString());
										activity.requestParams.put("edit_notices","1");
										goBack();
									}else{
										activity.showToast(result.getString("errstr"));
									}
								}else{
									activity.showDefaultNetworkError();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
	}
}
