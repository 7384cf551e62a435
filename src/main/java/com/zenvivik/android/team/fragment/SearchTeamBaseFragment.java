/*
 * Backs a search screen: it binds a search box, a cancel button, empty-state views and a
 * pull-to-load list, keeps the typed text as the keyword, and starts a page-1 load when the
 * keyboard sends, finishes or presses Enter. loadPage runs the subclass's requestData on an RxJava
 * io thread, then hands the JSON to onDataLoaded on the main thread, or calls onRequestError if
 * the callable throws. Paging rests on page and maxPage: onLoad asks for the next page only when
 * maxPage is 1, zeroing it first. The latest request subscription is cancelled in onDestroy.
 */
package com.zenvivik.android.team.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.PullableListView;

import rx.Subscription;

import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 搜索页面的基类
 */
public abstract class SearchTeamBaseFragment extends BaseFragment implements PullableListView.OnLoadListener {

	protected EditText searchInput;
	protected TextView cancelButton;
	protected RelativeLayout emptyLayout;
	protected TextView emptyText;
	protected ImageView emptyIcon;
	protected PullableListView listView;
	
	/**
	 * Kept in step with the search box by the TextWatcher, so loads and the empty message use the
	 * current text without reading the field.
	 */
	protected String keyword = "";
	/**
	 * One-based number of the page to request; reset to 1 by loadPage(1) and advanced by onLoad.
	 */
	protected int page = 1;
	/**
	 * 1 allows onLoad to fetch another page; 0 blocks it, both while a load is running and when
	 * there are no more pages.
	 */
	protected int maxPage = 0;
	
	/**
	 * Each loadPage overwrites this, so onDestroy cancels only the most recent request.
	 */
	protected Subscription request;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(getLayoutId(), container, false);
		initSearchViews(rootView);
		// Runs after initSearchViews because subclasses use searchInput and listView while setting
		// up their content.
		initContent(rootView, savedInstanceState);
		return rootView;
	}

	public void initSearchViews(View view) {
		backButton = (ImageView) view.findViewById(R.id.iv_back);
		searchInput = (EditText) view.findViewById(R.id.et_search);
		cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
		emptyLayout = (RelativeLayout) view.findViewById(R.id.empty_view);
		emptyText = (TextView) view.findViewById(R.id.empty_text);
		emptyIcon = (ImageView) view.findViewById(R.id.empty_img);
		ImageLoader2.loadImage(R.drawable.empty_search, emptyIcon, getContext());
		listView = (PullableListView) view.findViewById(R.id.lv_search_team_list);

		searchInput.setSingleLine();
		
		listView.setOnLoadListener(this);
		
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				keyword = s.toString();
			}
		});

		// 输入回车键时提交
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME actions arrive with a possibly null event, hence the null check; a raw Enter
				// key counts only on ACTION_DOWN, so one press loads once. Returning false leaves
				// default handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
					loadPage(1);
				} else if (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()
						&& KeyEvent.ACTION_DOWN == event.getAction()) {
					loadPage(1);
				}
				return false;
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}
	
	protected void loadPage(final int pageNo) {
		// Only page 1 is stored here; for later pages onLoad has already incremented page, and
		// requestData reads the field rather than pageNo.
		if (pageNo == 1) {
			page = pageNo;
		}
		
		// fromCallable runs requestData on the io scheduler; an exception thrown there goes to
		// onError instead of onNext.
		request = rx.Observable.fromCallable(new Callable<JSONObject>() {
			@Override
			public JSONObject call() {
				return load();
			}
			
			public JSONObject load() {
				return requestData();
			}
		}).subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new rx.Observer<JSONObject>() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						onRequestError();
					}

					@Override
					public void onNext(JSONObject json) {
						onDataLoaded(json);
						// Runs after the subclass has applied the response: a maxPage of 0 shows
						// the load-error footer, anything else the loading footer.
						if (maxPage == 0) {
							listView.showLoadError();
						} else {
							listView.showLoading();
						}
					}
				});
	}
	
	protected abstract JSONObject requestData();
	
	protected abstract void onRequestError();
	
	protected abstract void onDataLoaded(JSONObject json);
	
	protected void showEmptyView() {
		emptyLayout.setVisibility(View.VISIBLE);
		// The keyword is quoted inside the message, so an empty keyword shows empty quotes.
		emptyText.setText("没有找到与\"" + keyword + "\"相关的内容");
	}
	
	/**
	 * The input is made focusable and focused before the soft keyboard is toggled; context must
	 * provide INPUT_METHOD_SERVICE.
	 */
	protected void showKeyboard(Context context) {
		searchInput.setFocusable(true);
		searchInput.setFocusableInTouchMode(true);
		searchInput.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onDestroy() {
		// Stops results from reaching the views after the fragment is destroyed.
		if (request != null) {
			request.unsubscribe();
		}
		super.onDestroy();
	}

	@Override
	public void onLoad() {
		// Example: a response with max_page 1 lets one pull set maxPage to 0, move page from 1 to
		// 2 and call loadPage(2); further pulls do nothing until a response sets maxPage again.
		if (maxPage == 1) {
			maxPage = 0;
			loadPage(++page);
		}
	}
}
