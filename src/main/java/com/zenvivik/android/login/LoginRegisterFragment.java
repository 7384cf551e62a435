/*
 * Drives the login and registration screen. The two panels are inflated into one container and
 * switched by the tabs through mode, which also tells the shared text watcher which panel's views
 * to refresh. The login and verification-code requests run on an IO thread through RxJava and
 * report back on the main thread. The shared Mresult carries the server's error number and message
 * from the background call to those callbacks. Registration only moves on once the typed code,
 * salted and digested, matches the activation value returned by the last code request. A global
 * layout listener hides the header while the keyboard shrinks the content, and onDestroyView
 * removes it.
 */
package com.zenvivik.android.login;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.LoginOrRegister;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.appwidget.ApiException;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.InputChecker;
import com.zenvivik.android.util.InputFormatter;
import com.zenvivik.android.view.BigToast;
import com.zenvivik.android.view.CustomDialogToast;

import rx.Subscription;
import rx.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录注册主要fragment
 */

public class LoginRegisterFragment extends Fragment implements View.OnClickListener {
	/**
	 * Countdown length in milliseconds for the code button, 60 seconds. It is static, so a value
	 * written by restoreTimer is shared by every instance in the process, and onSaveInstanceState
	 * stores it.
	 */
	private static long countdownMillis = 60000;
	private LoginOrRegister activity;
	private TextView loginTab, registerTab;
	private View loginPanel, registerPanel, loginFoggy, registerFoggy;
	/** 登录按钮 */
	private RelativeLayout loginEnterButton;
	/** 下一步按钮 */
	private RelativeLayout registerNextButton;
	private EditText loginPhoneInput, loginPwdInput, registerPhoneInput, registerCodeInput;
	private ImageView loginLoading, getCodeLoading, loginClearPhone, loginClearPwd,
			registerClearPhone, registerClearCode, titleBg, bg;
	private ScrollView scrollView;
	private LinearLayout head, serviceAgreement;
	private RelativeLayout titleBar;
	/** 获取验证码按钮 */
	private TextView getCodeButton;
	/**
	 * 0 means the login panel is showing and 1 the register panel. It starts at 0 to match
	 * initPanels, which hides the register panel.
	 */
	private int mode = 0;
	private FrameLayout editViewsContainer;
	/**
	 * Shared by both requests. The background call writes errno and errstr into it and the
	 * main-thread callbacks read them back, so each new request overwrites the previous error
	 * text.
	 */
	private Mresult result = new Mresult();
	/** RXAndroid的形式发起注册登录的Subscription */
	private Subscription requestSubscription;
	/**
	 * Holds the activation value from the last code response that carried data; it stays empty
	 * until then.
	 */
	private String activationCode = "";
	/** 上次记录的窗口可见区域高度 */
	int lastVisibleHeight = 0;
	private CountDownTimer countDownTimer;
	private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
	/**
	 * Pixel sizes for 2, 9, 11 and 12 dp, computed once here from the activity's display.
	 */
	private int dp2Px, dp9Px, dp11Px, dp12Px;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login_register_main, container, false);
		activity = (LoginOrRegister) getActivity();
		loginTab = (TextView) rootView.findViewById(R.id.tv_login_text);
		registerTab = (TextView) rootView.findViewById(R.id.tv_register_text);
		editViewsContainer = (FrameLayout) rootView.findViewById(R.id.rl_edit_views);
		titleBg = (ImageView) rootView.findViewById(R.id.title_bg);
		bg = (ImageView) rootView.findViewById(R.id.bg);
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll);
		head = (LinearLayout) rootView.findViewById(R.id.head);
		titleBar = (RelativeLayout) rootView.findViewById(R.id.title);
		ImageLoader2.loadImage(R.drawable.login_register_bjtq, bg, activity);
		//设置键盘监听
		observeKeyboard();
		loginTab.setOnClickListener(this);
		registerTab.setOnClickListener(this);
		dp2Px = ActivityNavigator.dpToPx(activity, 2);
		dp9Px = ActivityNavigator.dpToPx(activity, 9);
		dp11Px = ActivityNavigator.dpToPx(activity, 11);
		dp12Px = ActivityNavigator.dpToPx(activity, 12);
		restoreTimer(savedInstanceState);
		initPanels();
		// After 300 ms the container, header and title bar slide up 255 dp and fade in over one
		// second on a decelerating curve. They share one AnimationSet and are made visible in the
		// same run, so they appear as the animation starts.
		head.postDelayed(new Runnable() {
			@Override
			public void run() {
				TranslateAnimation headAnimation = new TranslateAnimation(0, 0, ActivityNavigator.dpToPx(activity, 255), 0);
				AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.addAnimation(headAnimation);
				animationSet.addAnimation(alphaAnimation);
				animationSet.setDuration(1000);
				animationSet.setInterpolator(new DecelerateInterpolator());
				editViewsContainer.startAnimation(animationSet);
				head.startAnimation(animationSet);
				titleBar.startAnimation(animationSet);
				editViewsContainer.setVisibility(View.VISIBLE);
				head.setVisibility(View.VISIBLE);
				titleBar.setVisibility(View.VISIBLE);
			}
		}, 300);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	//键盘监听
	private void observeKeyboard() {
		// The listener goes on the window's content view, whose layout changes when the soft
		// keyboard resizes the window.
		final View content = activity.getWindow().getDecorView()
				.findViewById(android.R.id.content);
		keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				adjustForKeyboard(content);
			}
		};
		content.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
	}

	/**
	 * Runs on every global layout but acts only when the visible frame height differs from the
	 * last recorded one. It treats the keyboard as open when the content view is shorter than two
	 * thirds of the screen height. For example, a 1920 px screen gives 1920 / 3 * 2 = 1280, with
	 * integer division first, so a content height of 1100 hides the header.
	 */
	private void adjustForKeyboard(View content) {
		Rect r = new Rect();
		content.getWindowVisibleDisplayFrame(r);
		int visibleHeight = r.bottom - r.top;
		if (visibleHeight != lastVisibleHeight) {
			if (content.getHeight() < activity.getScreenHeight() / 3 * 2) {
				head.setVisibility(View.GONE);
				// Posted so the scroll to the top happens after the layout pass caused by hiding
				// the header.
				scrollView.post(new Runnable() {
					@Override
					public void run() {
						scrollView.scrollTo(0, 0);
					}
				});
			} else {
				head.setVisibility(View.VISIBLE);
			}
			lastVisibleHeight = visibleHeight;
		}
	}

	//初始化登录和注册模块
	private void initPanels() {
		LayoutInflater layoutInflater = LayoutInflater.from(activity);
		// Inflated with a null parent, so each panel gets the container's default layout params
		// when it is added below.
		loginPanel = layoutInflater.inflate(R.layout.fragment_login_register_main_left, null);
		registerPanel = layoutInflater.inflate(R.layout.fragment_login_register_main_right, null);

		loginPhoneInput = (EditText) loginPanel.findViewById(R.id.tv_login_phone_num);
		loginPwdInput = (EditText) loginPanel.findViewById(R.id.tv_login_pwd);
		loginEnterButton = (RelativeLayout) loginPanel.findViewById(R.id.rl_login_enter);
		loginLoading = (ImageView) loginPanel.findViewById(R.id.loading);
		loginClearPhone = (ImageView) loginPanel.findViewById(R.id.clear_phone_num);
		loginClearPwd = (ImageView) loginPanel.findViewById(R.id.clear_pwd);
		loginFoggy = loginPanel.findViewById(R.id.v_login_foggy);
		loginPanel.findViewById(R.id.tv_login_find_pwd).setOnClickListener(this);
		loginEnterButton.setOnClickListener(this);
		loginClearPwd.setOnClickListener(this);
		loginClearPhone.setOnClickListener(this);

		serviceAgreement = (LinearLayout) registerPanel.findViewById(R.id.ll_service_agreement);
		registerPhoneInput = (EditText) registerPanel.findViewById(R.id.tv_register_phone_num);
		registerCodeInput = (EditText) registerPanel.findViewById(R.id.tv_register_verification);
		getCodeButton = (TextView) registerPanel.findViewById(R.id.tv_register_time);
		getCodeLoading = (ImageView) registerPanel.findViewById(R.id.iv_register_time_loading);
		registerNextButton = (RelativeLayout) registerPanel.findViewById(R.id.rl_register_next);
		registerClearPhone = (ImageView) registerPanel.findViewById(R.id.clear_phone);
		registerClearCode = (ImageView) registerPanel.findViewById(R.id.clear_verification);
		registerFoggy = registerPanel.findViewById(R.id.v_register_foggy);
		serviceAgreement.setOnClickListener(this);
		registerNextButton.setOnClickListener(this);
		getCodeButton.setOnClickListener(this);
		registerClearCode.setOnClickListener(this);
		registerClearPhone.setOnClickListener(this);

		// Both panels are stacked in one FrameLayout and only visibility picks which one shows;
		// starting with the register panel GONE matches mode 0.
		editViewsContainer.addView(loginPanel);
		editViewsContainer.addView(registerPanel);
		registerPanel.setVisibility(View.GONE);
		bindTextWatchers();
	}

	//绑定监听器
	private void bindTextWatchers() {
		//监听密码和验证码输入框
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (mode == 0) {
					updateFoggy(loginPhoneInput, loginPwdInput, loginFoggy);
					updateClearButton(loginPwdInput, loginClearPwd);
				} else if (mode == 1) {
					updateFoggy(registerPhoneInput, registerCodeInput, registerFoggy);
					updateClearButton(registerCodeInput, registerClearCode);
				}
			}
		};
		loginPwdInput.addTextChangedListener(textWatcher);
		registerCodeInput.addTextChangedListener(textWatcher);
		loginPhoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The formatter gets the change range, the field and this watcher. Both submit
				// paths strip spaces with replaceAll before validating, so spacing in the field
				// does not reach the checks.
				InputFormatter.formatPhoneNumber(s, start, before, count, loginPhoneInput, this);
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateFoggy(loginPhoneInput, loginPwdInput, loginFoggy);
				updateClearButton(loginPhoneInput, loginClearPhone);
			}
		});
		registerPhoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				InputFormatter.formatPhoneNumber(s, start, before, count, registerPhoneInput, this);
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateFoggy(registerPhoneInput, registerCodeInput, registerFoggy);
				updateClearButton(registerPhoneInput, registerClearPhone);
			}
		});
	}

	/**
	 * Shows the clear icon only while the field has text. The isShown checks skip redundant
	 * visibility changes, but isShown is also false when an ancestor is hidden, so an icon on a
	 * hidden panel can still be set VISIBLE.
	 */
	public void updateClearButton(EditText editText, ImageView clearButton) {
		if (editText.getText().length() == 0 && clearButton.isShown()) {
			clearButton.setVisibility(View.GONE);
		} else if (editText.getText().length() > 0 && !clearButton.isShown()) {
			clearButton.setVisibility(View.VISIBLE);
		}
	}

	//输入框聚焦点击登录或者注册按钮，变黑显示错误提示
	private void updateFoggy(EditText editText, EditText pwdPsw, View textView) {
		if (!editText.getText().toString().trim().equals("") && !pwdPsw.getText().toString().trim().equals("")) {
			if (textView.isShown()) {
				textView.setVisibility(View.GONE);
			}
		} else if (!textView.isShown()) {
			textView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.clear_phone:
				registerPhoneInput.setText("");
				break;
			case R.id.clear_phone_num:
				loginPhoneInput.setText("");
				break;
			case R.id.clear_pwd:
				loginPwdInput.setText("");
				break;
			case R.id.clear_verification:
				registerCodeInput.setText("");
				break;
			case R.id.tv_login_find_pwd:
				ActivityNavigator.openForgetPassword(activity);
				break;
			case R.id.rl_login_enter:
				submitLogin();
				break;
			case R.id.rl_register_next:
				submitRegister();
				break;
			case R.id.tv_register_time:
				requestVerificationCode();
				break;
			case R.id.tv_login_text:
				showLoginPanel();
				break;
			case R.id.tv_register_text:
				showRegisterPanel();
				break;
			case R.id.ll_service_agreement:
				ActivityNavigator.openUserAgreement(activity);
				break;
		}
	}

	//校验手机号和验证码后进入注册页
	private void submitRegister() {
		final String phone = registerPhoneInput.getText().toString().trim().replaceAll(" ", "");
		final String code = registerCodeInput.getText().toString().trim();
		if (!InputChecker.isNotEmpty(phone)) {
			activity.showToast(getString(R.string.login_phone_num_toast));
		} else if (phone.trim().length() != 11 || !phone.trim().substring(0, 1).equals("1")) {
			activity.showToast(getString(R.string.register_phone_num_error));
		} else if (!InputChecker.isNotEmpty(code)) {
			activity.showToast(getString(R.string.register_verification_code_toast));
		} else if (!activationCode.equals(InputChecker.digest((code + "!@#$_a1").getBytes()))) {
			activity.showToast(getString(R.string.register_verification_code_error));
		} else if (result.checkNetStateShowToast(activity)) {
			activity.showRegisterFragment();
		}
	}

	//请求获取验证码
	private void requestVerificationCode() {
		final String phone = registerPhoneInput.getText().toString().trim().replaceAll(" ", "");
		if (!InputChecker.isNotEmpty(phone)) {
			activity.showToast(getString(R.string.login_phone_num_toast));
		} else if (phone.trim().length() != 11 || !phone.trim().substring(0, 1).equals("1")) {
			activity.showToast(getString(R.string.register_phone_num_error));
		} else if (result.checkNetStateShowToast(activity)) {
			// The phone number is stored on the activity before the request is sent.
			activity.setPhoneNum(phone);
			// The button is disabled and hidden while the spinner takes its place. The error
			// branches of onNext and onError restore it through resetCodeButton.
			getCodeButton.setClickable(false);
			getCodeButton.setVisibility(View.INVISIBLE);
			activity.showRotatingView(getCodeLoading);
			requestSubscription = rx.Observable.fromCallable(new Callable() {
				@Override
				public JSONObject call() throws ApiException, JSONException {
					JSONObject jsonObject = new ApiClient().checkTelphone(phone);
					// Runs on the IO thread. If the request or a JSON read throws, result keeps
					// its earlier error text, and onError then shows that text.
					result.setError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));
					return jsonObject;
				}
			}).subscribeOn(Schedulers.io())
					.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(new rx.Observer<JSONObject>() {
						@Override
						public void onCompleted() {

						}

						@Override
						public void onNext(JSONObject jsonObject) {
							try {
								activity.hideRotatingView(getCodeLoading);
								if (jsonObject.isNull("errno") || jsonObject.getInt("errno") != 0) {
									activity.showToast(result.getErrstr());
									resetCodeButton();
									// On errno 2 the screen also switches to the login panel after
									// the toast and button reset.
									if (jsonObject.getInt("errno") == 2) {
										showLoginPanel();
									}
								} else {
									if (!jsonObject.isNull("data")) {
										CustomDialogToast.makeText(getContext(), jsonObject.getString("errstr")
												, Toast.LENGTH_SHORT).show();
										// Kept for submitRegister's comparison; the code field
										// gets focus so the user can type the code right away.
										activationCode = jsonObject.getJSONObject("data").getString("activation");
										registerCodeInput.setFocusable(true);
										registerCodeInput.setFocusableInTouchMode(true);
										registerCodeInput.requestFocus();
										getCodeButton.setVisibility(View.VISIBLE);
										getCodeButton.setBackgroundResource(R.drawable.gary_aaaaaa_radius_rectangle_line);
										getCodeButton.setPadding(ActivityNavigator.dpToPx(activity, 31), ActivityNavigator.dpToPx(activity, 6)
												, ActivityNavigator.dpToPx(activity, 31), ActivityNavigator.dpToPx(activity, 6));
										// Ticks once a second showing whole seconds left; for
										// example, 59999 ms left shows "59s" through integer
										// division. The button stays unclickable from the request
										// on, and only resetCodeButton enables it again.
										countDownTimer = new CountDownTimer(countdownMillis, 1000) {
											@Override
											public void onTick(long millisUntilFinished) {
												getCodeButton.setText(millisUntilFinished / 1000 + "s");
											}

											@Override
											public void onFinish() {
												// Skips the reset when the activity is gone or
												// finishing, since the timer can outlive the screen.
												if (activity != null && !activity.isFinishing()) {
													resetCodeButton();
												}
											}
										}.start();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onError(Throwable e) {
							activity.hideRotatingView(getCodeLoading);
							activity.showToast(result.getErrstr());
							resetCodeButton();
							e.printStackTrace();
						}
					});
		}
	}

	//恢复获取验证码初始态
	public void resetCodeButton() {
		getCodeButton.setClickable(true);
		getCodeButton.setVisibility(View.VISIBLE);
		getCodeButton.setText(getString(R.string.register_get_verification_code));
		getCodeButton.setBackgroundResource(R.drawable.blue_5fa3ee_radius_rectangle_line);
		getCodeButton.setPadding(ActivityNavigator.dpToPx(activity, 10), ActivityNavigator.dpToPx(activity, 6)
				, ActivityNavigator.dpToPx(activity, 10), ActivityNavigator.dpToPx(activity, 6));
	}

	//请求服务器登录
	private void submitLogin() {
		final String phone = loginPhoneInput.getText().toString().trim().replaceAll(" ", "");
		final String pwd = loginPwdInput.getText().toString().trim();
		// The visible overlay means a field is blank, so only a toast is shown and no request is
		// sent.
		if (loginFoggy.isShown()) {
			if (phone.equals("")) {
				activity.showToast(getString(R.string.login_phone_num_toast));
			} else if (pwd.equals("")) {
				activity.showToast(getString(R.string.login_pwd_toast));
			}

		} else if (result.checkNetStateShowToast(activity)) {
			activity.showRotatingView(loginLoading);
			requestSubscription = rx.Observable.fromCallable(new Callable() {
				@Override
				public JSONObject call() throws ApiException, JSONException {
					JSONObject jsonObject = new ApiClient().login(phone, pwd);
					result.setError(jsonObject.getInt("errno"), jsonObject.getString("errstr"));
					// On success the auth token is stored on the shared account and in
					// preferences, and any saved "password" entry is removed. This happens on the
					// background thread before onNext runs.
					if (result.isRight()) {
						BaseActivity.account.setKaoder_auth(jsonObject.getString("kaoder_auth"));
						BaseActivity.appPrefs.edit()
								.remove("password")
								.putString("kaoder_auth", BaseActivity.account.getKaoder_auth())
								.apply();
					}
					return jsonObject;
				}
			}).subscribeOn(Schedulers.io())
					.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(new rx.Observer<JSONObject>() {
						@Override
						public void onCompleted() {
						}

						@Override
						public void onNext(JSONObject jsonObject) {
							try {
								if (jsonObject == null || !result.isRight()) {
									// For errno 131 the message is split at the first full-width
									// comma; for example, "A，B" gives the title "A" and the detail
									// "B". A big toast shows them and the screen switches to the
									// register panel. If there is no such comma, substring throws
									// and the catch block hides the spinner.
									if (jsonObject.getInt("errno") == 131) {
										String errorMessage = jsonObject.getString("errstr");
										String title = errorMessage.substring(0, errorMessage.indexOf("，"));
										String detail = errorMessage.substring(errorMessage.indexOf("，") + 1, errorMessage.length());
										BigToast.makeBigToastWithImage(activity, title, detail, 0, Toast.LENGTH_SHORT).show();
										showRegisterPanel();
									} else {
										activity.showToast(result.getErrstr());
									}
									activity.hideRotatingView(loginLoading);
								} else {
									activity.setPhoneNum(phone);
									JSONObject resultObject = jsonObject.getJSONObject("data");
									// When data.url equals 2, isReady is set on the activity. The
									// spinner is passed to loadUserInfo rather than hidden here.
									if (resultObject.getInt("url") == 2) {
										activity.isReady = true;
									}
									activity.loadUserInfo(loginLoading);
								}

							} catch (Exception e) {
								activity.hideRotatingView(loginLoading);
								e.printStackTrace();
							}
						}

						@Override
						public void onError(Throwable e) {
							activity.hideRotatingView(loginLoading);
							activity.showToast(result.getErrstr());
							e.printStackTrace();
						}
					});
		}
	}

	private void showLoginPanel() {
		// Does nothing if the login panel is already showing. Otherwise it moves focus to the
		// phone field with the cursor at the end, recolors both tabs and swaps the title image.
		if (mode != 0) {
			mode = 0;
			loginPhoneInput.setFocusable(true);
			loginPhoneInput.setFocusableInTouchMode(true);
			loginPhoneInput.requestFocus();
			loginPhoneInput.setSelection(loginPhoneInput.getText().length());
			loginTab.setTextColor(0xFF5FA3EE);
			registerTab.setTextColor(0xFF999999);
			loginPanel.setVisibility(View.VISIBLE);
			registerPanel.setVisibility(View.GONE);
			ImageLoader2.loadImage(R.drawable.login_register_title_left, titleBg, activity);
		}
	}

	private void showRegisterPanel() {
		// The register counterpart of showLoginPanel: it focuses the register phone field and
		// highlights the register tab.
		if (mode != 1) {
			mode = 1;
			registerPhoneInput.setFocusable(true);
			registerPhoneInput.setFocusableInTouchMode(true);
			registerPhoneInput.requestFocus();
			registerPhoneInput.setSelection(registerPhoneInput.getText().length());
			loginTab.setTextColor(0xFF999999);
			registerTab.setTextColor(0xFF5FA3EE);
			loginPanel.setVisibility(View.GONE);
			registerPanel.setVisibility(View.VISIBLE);
			ImageLoader2.loadImage(R.drawable.login_register_title_right, titleBg, activity);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the listener added in observeKeyboard, so no layout callback reaches this
		// fragment's views after they are destroyed.
		activity.getWindow().getDecorView().findViewById(android.R.id.content)
				.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any pending request and the countdown so their callbacks stop touching the
		// fragment after it is destroyed.
		if (requestSubscription != null) requestSubscription.unsubscribe();
		if (countDownTimer != null) countDownTimer.cancel();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the static countdownMillis under "timer_state", the key restoreTimer reads.
		outState.putLong("timer_state", countdownMillis);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Acts only when saved state exists and countDownTimer is already set. It then reads the
	 * length back, takes the timer from getLastNonConfigurationInstance and cancels it. Any
	 * exception is printed and ignored.
	 */
	private void restoreTimer(Bundle savedInstanceState) {
		try {
			if (savedInstanceState != null && countDownTimer != null) {
				countdownMillis = savedInstanceState.getLong("timer_state");
				countDownTimer = (CountDownTimer) activity.getLastNonConfigurationInstance();
				countDownTimer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
