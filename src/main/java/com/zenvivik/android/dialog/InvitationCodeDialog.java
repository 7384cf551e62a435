/*
 * Asks the user for an invitation code, checks it with the server and, on success, opens the team
 * page for the returned team. A TextWatcher on the input hides a visible error once the text
 * changes, and recolors the left text view when the trimmed code reaches or leaves eight
 * characters. submitCode runs ApiClient.checkInviteCode on the io scheduler and handles the JSON
 * reply on the main thread. There, errno 0 navigates and dismisses, and any other reply shows an
 * error. The subscription is kept so dismiss can unsubscribe a pending check; button taps go to
 * InvitationCodeListener rather than straight to submitCode.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyTeam;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;

import rx.Subscription;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class InvitationCodeDialog extends Dialog implements android.view.View.OnClickListener {

	private TextView errorText;
	private EditText codeInput;
	private TextView submitText;
	private TextView cancelText;
	private ImageView loadingImage;
	private Subscription subscription;

	private MyTeam activity;
	private InvitationCodeListener listener;

	public interface InvitationCodeListener {
		void onInvitationAction(View v);
	}

	public InvitationCodeDialog(MyTeam activity, InvitationCodeListener listener) {
		super(activity, R.style.ForumDetailDialog);
		this.activity = activity;
		this.listener = listener;
	}
	
	@Override
	public void onClick(View v)
	{
		listener.onInvitationAction(v);
	}
	
	/**
	 * Holds the text from the previous afterTextChanged call, so the error is hidden only when the
	 * content really differs.
	 */
	private String lastText = "";
	/**
	 * Records whether the trimmed input had exactly 8 characters at the last change, so the color
	 * is written only when that state flips.
	 */
	private boolean codeComplete = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_invitation_code);

		codeInput = (EditText) findViewById(R.id.code);
		errorText = (TextView) findViewById(R.id.error);

		submitText = (TextView) findViewById(R.id.right);
		cancelText = (TextView) findViewById(R.id.left);
		loadingImage = (ImageView) findViewById(R.id.loading);

		codeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}


			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// isShown is false once the error is GONE, so this runs only while an error is on
				// screen.
				if(!lastText.equals(s.toString()) && errorText.isShown()){
					errorText.setVisibility(View.GONE);
					codeInput.setBackgroundResource(R.drawable.dialog_invitation_code_et_bg);
				}
				
				// An invitation code is complete at 8 characters
				if(s.toString().trim().length() != 8 && codeComplete){
					cancelText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.changgray));
					codeComplete = false;
				}else if(s.toString().trim().length() == 8 && !codeComplete){
					cancelText.setTextColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.newblue));
					codeComplete = true;
				}
				
				lastText = s.toString();
			}
		});

		// The left view and the right_click view report to the listener with the tapped View.
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.right_click).setOnClickListener(this);
	}

	@Override
	public void show() {
		// On the first show the views are still null, because onCreate runs inside super.show(),
		// hence the checks. On later shows this clears the error state left from the previous
		// attempt.
		if (errorText != null && errorText.isShown()) {
			errorText.setVisibility(View.GONE);
		}

		if (codeInput != null) {
			codeInput.setBackgroundResource(R.drawable.gray_fafafa_left_radius_10px_rectangle_line);
		}

		super.show();
	}

	public void submitCode() {
		final String code = codeInput.getText().toString().trim();
		// The check runs after trimming, so whitespace-only input counts as empty and sends no
		// request.
		if (code.equals("")) {
			errorText.setVisibility(View.VISIBLE);
			errorText.setText("请添加邀请码");
			codeInput.setBackgroundResource(R.drawable.gray_fafafa_left_radius_10px_rectangle_line);
			return;
		}
		// The spinner shown here is hidden again in both onError and onNext.
		activity.showRotatingView(loadingImage);

		// checkInviteCode runs inside the Callable. The result is delivered to the onNext(JSONObject)
		// and onError(Throwable) callbacks below.
		subscription = rx.Observable.fromCallable(new Callable<JSONObject>() {

			@Override
			public JSONObject call() {
				return requestCode();
			}

			public JSONObject requestCode() {
				ApiClient request = new ApiClient(activity);
				return request.checkInviteCode(code);
			}

		}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {

			@Override
			public void onCompleted() {

			}

			@Override
			public void onError(Throwable e) {
				activity.hideRotatingView(loadingImage);
				activity.showDefaultNetworkError();
			}

			@Override
			public void onNext(JSONObject response) {
				try {
					activity.hideRotatingView(loadingImage);
					// A null response or one with no keys is reported as a network failure, not as
					// a server error.
					if (response != null && response.length() > 0) {
						// getInt, getJSONObject and getString throw JSONException on missing keys;
						// the catch below reports that as a network error.
						if (response.getInt("errno") == 0) {
							// The team id and name from data, plus the code just sent, go into the
							// bundle made by activity.createBundle(3).
							Bundle teamInfo = activity.createBundle(3);
							teamInfo.putString("teampid", response.getJSONObject("data").getString("teampid"));
							teamInfo.putString("teampname", response.getJSONObject("data").getString("teampname"));
							teamInfo.putString("invitecode", code);
							ActivityNavigator.openTeamBaseWithBundle(activity, teamInfo);
							dismiss();
						} else {
							errorText.setVisibility(View.VISIBLE);
							errorText.setText(response.getString("errstr"));
							// The server's errstr is shown, and the input switches to the border
							// drawable ending in _r.
							codeInput.setBackgroundResource(R.drawable.gray_fafafa_left_radius_10px_rectangle_line_r);
						}
					} else {
						activity.showDefaultNetworkError();
					}
				} catch (Exception e) {
					activity.showDefaultNetworkError();
					e.printStackTrace();
				}
			}

		});
	}

	/**
	 * Calls unsubscribe() on any started subscription, then clears the error and the input before closing.
	 */
	@Override
	public void dismiss() {
		if (subscription != null) {
			subscription.unsubscribe();
		}
		errorText.setVisibility(View.GONE);
		// setText("") fires afterTextChanged, which stores "" in lastText; if codeComplete was
		// true, it also turns the left text changgray and sets codeComplete to false.
		codeInput.setText("");
		super.dismiss();
	}
}
