package com.zenvivik.android.activitys.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.activity.NewThread;

import java.util.Map;

/**
 * 读取链接之后: 显示文章标题, 填写推荐理由 (参数 reason), 由"提交"发出。
 */
public class TextFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final NewThread thread = (NewThread) getActivity();
		Map<String, Object> params = thread.getThreadParams();
		LinearLayout root = new LinearLayout(thread);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView titleView = new TextView(thread);
		titleView.setText(params.get("title") == null ? "" : params.get("title").toString());
		root.addView(titleView);
		EditText reasonEdit = new EditText(thread);
		reasonEdit.setHint("推荐理由");
		reasonEdit.setText(params.get("reason").toString());
		reasonEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				thread.putParam("reason", s.toString());
			}
		});
		root.addView(reasonEdit);
		return root;
	}
}
