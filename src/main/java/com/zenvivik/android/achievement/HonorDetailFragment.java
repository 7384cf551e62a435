/*
 * Shows the three tiers of the medal held in the hosting Achievement activity: a top row of small
 * bronze, silver and gold icons, and a ViewPager with one detail page per tier. initContent wires
 * the views. It then either fetches every medal from the server (when the honor_need_update
 * preference is set) or reads this medal's JSON from achievement.appState. Both paths parse on the
 * io scheduler and pass the MedalInfo to showMedals on the main thread. currentPage mirrors the
 * pager position and is what the arrow listener and onClick read.
 */
package com.zenvivik.android.achievement;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Achievement;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.achievement.MedalInfo;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;

import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HonorDetailFragment extends BaseFragment implements View.OnClickListener {
    private Achievement achievement;

    private ImageView bronzeMedal;    //铜牌
    private ImageView silverMedal;    //银牌
    private ImageView goldMedal;        //金牌
    private TextView bronzeText;
    private TextView silverText;
    private TextView goldText;
    private View bronzeFoggy;
    private View silverFoggy;
    private View goldFoggy;

    private ImageView leftArrow;
    private ImageView rightArrow;
    private ViewPager viewPager;
    /**
     * Pager position last reported by onPageSelected, starting at 0. The arrow listener compares
     * against it to tell which edge was just left, and onClick steps from it.
     */
    private int currentPage;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_honor_detail;
    }

    @Override
    protected void initContent(View view, Bundle savedInstanceState) {
        // The host must be the Achievement activity. Its medal field, set for example by
        // MyHonorFragment's grid click, picks which medal this screen describes.
        achievement = (Achievement) getActivity();
        titleText.setText(achievement.medal.getName());

        bronzeMedal = (ImageView) view.findViewById(R.id.bronze_medal);
        silverMedal = (ImageView) view.findViewById(R.id.silver_medal);
        goldMedal = (ImageView) view.findViewById(R.id.gold_medal);

        bronzeText = (TextView) view.findViewById(R.id.bronze_text);
        silverText = (TextView) view.findViewById(R.id.silver_text);
        goldText = (TextView) view.findViewById(R.id.gold_text);

        bronzeFoggy = view.findViewById(R.id.bronze_foggy);
        silverFoggy = view.findViewById(R.id.silver_foggy);
        goldFoggy = view.findViewById(R.id.gold_foggy);

        leftArrow = (ImageView) view.findViewById(R.id.left);
        rightArrow = (ImageView) view.findViewById(R.id.right);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 hides the left arrow and position 2 the right. Otherwise the page
                // just left decides which arrow comes back: moving 0 to 1 shows the left arrow
                // again, and 2 to 1 shows the right one.
                if (position == 0) {
                    leftArrow.setVisibility(View.INVISIBLE);
                } else if (position == 2) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else if (currentPage == 0) {
                    leftArrow.setVisibility(View.VISIBLE);
                } else if (currentPage == 2) {
                    rightArrow.setVisibility(View.VISIBLE);
                }
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);

        // The flag forces a full server refresh. Otherwise this medal's cached JSON is tried
        // first, and a failed cache read still ends up on the network.
        if (achievement.sharePrefs.getBoolean("honor_need_update", false)) {
            fetchMedalFromNetwork();
        } else {
            loadMedalFromCache();
        }

        // Sets the starting arrows to match the page showMedals will select (stage − 1). Stages 0
        // and 1 hide the left arrow, stage 3 (page index 2) hides the right, and stage 2 keeps
        // both.
        switch (achievement.medal.getStage()) {
            case 0:
            case 1:
                leftArrow.setVisibility(View.INVISIBLE);
                break;
            case 3:
                rightArrow.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void loadMedalFromCache() {
        // Parsing runs on the io scheduler and the result arrives on the main thread, where
        // showMedals touches views; the subscription field is replaced by this one.
        subscription = rx.Observable.fromCallable(new Callable<MedalInfo>() {
            @Override
            public MedalInfo call() {
                return loadMedal();
            }

            public MedalInfo loadMedal() {
                // The cache key is the medal's name, the same key fetchMedal writes each server
                // entry under.
                return GsonUtils.fromJson(achievement.appState.get(achievement.medal.getName()), MedalInfo.class);
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<MedalInfo>() {

            @Override
            public void onNext(MedalInfo medalInfo) {
                showMedals(medalInfo);
            }

            @Override
            public void onError(Throwable throwable) {
                // Any failure reading or parsing the cached entry falls back to a network fetch.
                fetchMedalFromNetwork();
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    private void fetchMedalFromNetwork() {
        subscription = rx.Observable.fromCallable(new Callable<MedalInfo>() {
            @Override
            public MedalInfo call() throws JSONException {
                return fetchMedal();
            }

            public MedalInfo fetchMedal() throws JSONException {
                // Runs on the io thread; a non-zero errno leaves medalInfo null.
                JSONObject resultJson = new ApiClient(achievement).getMedalInfoList();
                MedalInfo medalInfo = null;
                if (resultJson.getInt("errno") == 0) {
                    JSONArray jsonArray = resultJson.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String key = jsonArray.getJSONObject(i).getString("name");
                        // Every medal in the response is cached under its own name for 60*60*24*30
                        // = 2,592,000, the number of seconds in 30 days. Other medals' detail
                        // screens can then load from cache.
                        achievement.appState.put(key, jsonArray.getString(i), 60 * 60 * 24 * 30);
                        // Only the entry matching the shown medal is parsed and returned; if names
                        // repeat, the last match wins.
                        if (key.equals(achievement.medal.getName())) {
                            medalInfo = GsonUtils.fromJson(jsonArray.getString(i), MedalInfo.class);
                        }
                    }
                }
                // Clears the refresh flag whenever the request returns without throwing, whatever
                // errno was, so the next opening reads the cache.
                achievement.sharePrefs.edit().remove("honor_need_update").apply();
                return medalInfo;
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<MedalInfo>() {

            @Override
            public void onNext(MedalInfo medalInfo) {
                showMedals(medalInfo);
            }

            @Override
            public void onError(Throwable throwable) {
                // A request or JSON error only reports a generic network error; no pages are
                // built.
                achievement.showDefaultNetworkError();
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Builds one pager page per tier from the first three entries of getInfolist, so that list
     * must hold at least three. Indexes 0, 1 and 2 map to bronze, silver and gold, both in the top
     * row and in the page's text colour.
     */
    private void showMedals(MedalInfo medalInfo) {
        final ArrayList<View> list = new ArrayList<View>();
        ViewListPagerAdapter adapter = new ViewListPagerAdapter(list);

        for (int i = 0; i < 3; i++) {
            final MedalInfo.Info info = medalInfo.getInfolist().get(i);
            LayoutInflater inflater = LayoutInflater.from(achievement);
            View convertView = inflater.inflate(R.layout.fragment_honor_detail_item, null);

            View foggy = convertView.findViewById(R.id.foggy);
            final ImageView icon = (ImageView) convertView.findViewById(R.id.img);
            TextView text1 = (TextView) convertView.findViewById(R.id.text1);
            TextView text2 = (TextView) convertView.findViewById(R.id.text2);
            TextView text3 = (TextView) convertView.findViewById(R.id.text3);

            switch (i) {
                case 0:
                    bindMedalItem(info, bronzeFoggy, bronzeText, bronzeMedal);
                    text1.setTextColor(ContextCompat.getColor(achievement,R.color.bronze));
                    break;
                case 1:
                    bindMedalItem(info, silverFoggy, silverText, silverMedal);
                    text1.setTextColor(ContextCompat.getColor(achievement,R.color.silver));
                    break;
                case 2:
                    bindMedalItem(info, goldFoggy, goldText, goldMedal);
                    text1.setTextColor(ContextCompat.getColor(achievement,R.color.gold));
                    break;
            }

            // Compares each tier's stage with the medal's stage. Lower tiers read as obtained, the
            // equal one as current, and higher ones as not obtained, with the fog overlay shown.
            // For example, at stage 2 with tiers carrying stages 1, 2 and 3, bronze is obtained,
            // silver is current and gold is fogged.
            if (achievement.medal.getStage() > info.getStage()) {
                text1.setText("已获得荣誉：" + info.getType());
                foggy.setVisibility(View.GONE);
            } else if (achievement.medal.getStage() == info.getStage()) {
                text1.setText("当前荣誉：" + info.getType());
                foggy.setVisibility(View.GONE);
            } else if (achievement.medal.getStage() < info.getStage()) {
                text1.setText("未获得荣誉：" + info.getType());
                foggy.setVisibility(View.VISIBLE);
            }

            // Several conditions are joined one per line, so ["A", "B"] becomes "A\nB". A
            // single-condition list uses its only element, so at least one condition is expected.
            if (info.getCondition().size() > 1) {
                StringBuilder condition = new StringBuilder();
                for (int j = 0; j < info.getCondition().size(); j++) {
                    condition.append(info.getCondition().get(j));
                    if (j != info.getCondition().size() - 1) {
                        condition.append("\n");
                    }
                }
                text2.setText(condition);
            } else {
                text2.setText(info.getCondition().get(0));
            }

            text3.setText(info.getDescription());
            icon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageLoader2.loadImage(info.getIcon().getBig(), icon, achievement);
                }
            }, 30);
            list.add(convertView);
        }
        // The adapter was built over the same list that is now filled, so setting it and notifying
        // shows all three pages.
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Opens on the current tier without animation: stage 1 shows page 0, and stage 3 shows
        // page 2.
        viewPager.setCurrentItem(achievement.medal.getStage() - 1, false);
    }

    /**
     * Fills one top-row slot; despite the bronze parameter names, it serves all three tiers. It
     * only ever hides the fog, for tiers reached so far, so an unreached tier keeps whatever
     * visibility its fog view already has.
     */
    private void bindMedalItem(MedalInfo.Info info, View bronzeFoggy, TextView bronzeText, ImageView bronzeMedal) {
        if (info.getStage() <= achievement.medal.getStage()) {
            bronzeFoggy.setVisibility(View.INVISIBLE);
        }
        bronzeText.setText(info.getType());
        ImageLoader2.loadImage(info.getIcon().getSmall(), bronzeMedal, achievement);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                // Steps one page without animation. onPageSelected then updates the arrows and
                // currentPage.
                viewPager.setCurrentItem(currentPage - 1, false);
                break;
            case R.id.right:
                viewPager.setCurrentItem(currentPage + 1, false);
                break;
        }
    }

}
