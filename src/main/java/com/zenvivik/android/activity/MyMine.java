/*
 * Shows the user's profile screen: a ListView topped by an account header and an honors header,
 * with a menu adapter and a footer. The header views are kept in fields so a broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, can fill in coin, diamond, membership and
 * medal data from string extras of the mymine.action.update.mymine action. The headers must be
 * built before the receiver and the click listeners touch their views.
 */
package com.zenvivik.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.MineMenuAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import org.json.JSONArray;

/**
 * 个人主页
 */
public class MyMine extends BaseActivity {

    private ListView listView;
    private TextView kcoinText;
    private TextView diamondText;
    private TextView helpLink;
    private TextView rechargeText;
    private TextView vipEndText;
    private ImageView headImage;
    private TextView medalCountText;
    private ImageView medalIcon;
    private LinearLayout medalLayout;
    private UpdateReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_mine);
        listView = (ListView) findViewById(R.id.list);
        // Info header first, so it sits above the honor header and helpLink and rechargeText exist
        // before their listeners are set below.
        addInfoHeader();
        addHonorHeader();
        View foot = LayoutInflater.from(this).inflate(R.layout.activity_my_news_foot, null);
        // The footer's gray strip is hidden in its layout and shown only here.
        foot.findViewById(R.id.gray).setVisibility(View.VISIBLE);
        listView.addFooterView(foot);
        MineMenuAdapter adapter = new MineMenuAdapter(this);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        IntentFilter filter = new IntentFilter();
        filter.addAction("mymine.action.update.mymine");
        receiver = new UpdateReceiver();
        // From Android 13 an export flag is passed; RECEIVER_NOT_EXPORTED keeps broadcasts sent by
        // other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                switch (arg0.getId()) {
                    case R.id.url:
                        ActivityNavigator.openAdvertisement(MyMine.this, "http://article.example/help/index.html#diamond");
                        break;

                    case R.id.recharge:
                        Bundle bean = new Bundle();
                        bean.putString("type", "recharge");
                        ActivityNavigator.openMyMineMore(MyMine.this,bean);
                        break;

                    default:
                        break;
                }
            }
        };
        helpLink.setOnClickListener(clickListener);
        rechargeText.setOnClickListener(clickListener);
    }

    private void addHonorHeader() {
        View header = LayoutInflater.from(this).inflate(R.layout.activity_my_mine_head2, null);
        medalIcon = (ImageView)header.findViewById(R.id.icon);
        medalCountText = (TextView)header.findViewById(R.id.text);
        medalLayout = (LinearLayout)header.findViewById(R.id.medal);
        ImageLoader2.loadImage(R.drawable.my_home_page_icon_r,  medalIcon, this);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Bundle bean = new Bundle();
                bean.putString("type", "honor");
                ActivityNavigator.openAchievement(MyMine.this, bean);
            }
        });
        listView.addHeaderView(header);
    }

    private void addInfoHeader() {
        View header = LayoutInflater.from(this).inflate(R.layout.activity_my_mine_head, null);
        kcoinText = (TextView)header.findViewById(R.id.kcoin);
        diamondText = (TextView) header.findViewById(R.id.diamond);
        helpLink = (TextView) header.findViewById(R.id.url);
        rechargeText = (TextView) header.findViewById(R.id.recharge);
        vipEndText = (TextView) header.findViewById(R.id.endtime);
        headImage = (ImageView) header.findViewById(R.id.img);
        // After 500 ms the banner image height is set to 47% of the width from getScreenWidth(); a
        // 1080-pixel width gives 507, since the cast truncates 507.6.
        kcoinText.postDelayed(new Runnable() {

            @Override
            public void run() {
                headImage.getLayoutParams().height =(int)(getScreenWidth() * 0.47);
            }
        }, 500);
        listView.addHeaderView(header);

    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy(), pairing with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            if (intent != null) {
                // Only a broadcast with a kcoin extra updates anything; the other four extras are
                // then read without null checks, so the sender must include all of them.
                if(intent.getStringExtra("kcoin") != null) {
                    if(!intent.getStringExtra("kcoin").equals("")) {
                        kcoinText.setText(intent.getStringExtra("kcoin"));
                    }
                    if(!intent.getStringExtra("diamond").equals("")) {
                        diamondText.setText(intent.getStringExtra("diamond"));
                    }
                    // The end date is written only while the field is empty, so the first value
                    // received stays.
                    if(!intent.getStringExtra("vip_end").equals("") && vipEndText.getText().toString().equals("")) {
                        vipEndText.setText(new StringBuilder("会员到期：").append(intent.getStringExtra("vip_end")));
                    }
                    // Lists of 5 characters or fewer are skipped, which covers an empty JSON
                    // array.
                    if(!intent.getStringExtra("medallist").equals("")  && intent.getStringExtra("medallist").length() > 5) {
                        showMedals(intent.getStringExtra("medallist"));
                    }
                    String num = intent.getStringExtra("mymedalnum");
                    // A count of 0 leaves the title as laid out; 3 gives 我的荣誉(3个).
                    if(!num.equals("0")) {
                        medalCountText.setText(new StringBuffer("我的荣誉(").append(num).append("个)"));
                    }
                }
            }
        }
    }

    private void showMedals(String jsonStr) {
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            if (jsonArray.length() > 0) {
                // The row is cleared and rebuilt only when the array has items; a parse error
                // leaves it unchanged, while an error mid-loop leaves the items added so far.
                medalLayout.removeAllViews();
                medalLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each item's icon URL comes from its icon field; index i keeps the medals in
                    // list order.
                    addMedalItem(medalLayout, jsonArray.getJSONObject(i).get("icon").toString(), jsonArray.get(i).toString(), i);
                }
                medalLayout.requestLayout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addMedalItem(LinearLayout container, String url, String text, int i) {
        View view = LayoutInflater.from(MyMine.this).inflate(R.layout.activity_my_home_honor_item, null);
        ImageView icon = (ImageView) view.findViewById(R.id.img);
        ImageLoader2.loadImage(url, icon, MyMine.this);
        container.addView(view, i);
    }
}
