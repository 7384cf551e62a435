/*
 * Opens the achievement screen and picks one fragment to show from the "type" string in the Bundle
 * passed under the intent extra "bundle". For "honor_detail", the "medal" JSON is parsed into the
 * public medal field before a fragment is chosen, and the medal id selects which fragment appears.
 */
package com.zenvivik.android.activity;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.FragmentStackActivity;
import com.zenvivik.android.bean.achievement.Medal;
import com.zenvivik.android.achievement.HonorDetailFragment;
import com.zenvivik.android.achievement.MyHonorFragment;
import com.zenvivik.android.achievement.TaskListFragment;
import com.zenvivik.android.fragment.home.MemberLevelFragment;
import com.zenvivik.android.util.GsonUtils;

/**
 * 成就页
 */
public class Achievement extends FragmentStackActivity {
	public Medal medal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_achievement);
		fragmentContainer = ((FrameLayout) findViewById(R.id.fl_fragment_view));
		// Callers must put a Bundle under the key "bundle", because the next line reads from it
		// without a null check.
		Bundle bundle = this.getIntent().getBundleExtra("bundle");
		String type = bundle.getString("type");
		// A missing or unrecognised type matches no case, so no fragment is shown.
		if (type!=null) {
			switch (type) {
				case "task":
					//任务列表
					showFragment(new TaskListFragment());
					break;
				case "honor":
					//勋章列表
					showFragment(new MyHonorFragment());
					break;
				case "honor_detail":
					//勋章详细信息
					medal = GsonUtils.fromJson(bundle.getString("medal"),Medal.class);
					// Medal id 10 opens the member level page instead of the generic honor detail
					// fragment.
					if (medal.getMedalid()==10) {
						showFragment(new MemberLevelFragment());
					}else {
						showFragment(new HonorDetailFragment());//勋章详情
					}
					break;
			}
		}
	}
}
