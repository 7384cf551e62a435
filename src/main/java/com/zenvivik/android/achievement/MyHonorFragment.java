/*
 * Shows the user's medals as grids of icons: an obtained section and, when there are locked
 * medals, a separator and a not-obtained section. initContent starts with the JSON cached under
 * MyMedalInfo in achievement.appState. It always follows that with a server fetch that rewrites
 * the cache. Both results go through showMedals, which rebuilds the container from scratch.
 * Tapping a medal in either grid stores it in achievement.medal and opens HonorDetailFragment for
 * it.
 */
package com.zenvivik.android.achievement;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Achievement;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.achievement.Medal;
import com.zenvivik.android.bean.achievement.MyMedalInfo;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.MyGridView;

import rx.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class MyHonorFragment extends BaseFragment {
    private LinearLayout container;
    private Achievement achievement;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_honor;
    }

    @Override
    protected void initContent(View view, Bundle savedInstanceState) {
        achievement = (Achievement) getActivity();
        titleText.setText("我的荣誉");
        container = (LinearLayout) view.findViewById(R.id.main);
        loadMedalFromCache();
    }

    private void loadMedalFromCache() {
        subscription = rx.Observable.fromCallable(new Callable<MyMedalInfo>() {
            @Override
            public MyMedalInfo call() {
                return loadMedal();
            }

            public MyMedalInfo loadMedal() {
                // Reads the fixed key MyMedalInfo, the same key fetchMedal writes; parsing runs on
                // the io scheduler.
                return GsonUtils.fromJson(achievement.appState.get("MyMedalInfo"), MyMedalInfo.class);
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<MyMedalInfo>() {

            @Override
            public void onNext(MyMedalInfo myMedalInfo) {
                // A cached copy, if present, is drawn at once. The network fetch follows
                // regardless, so the screen ends on fresh data when the request succeeds.
                if (myMedalInfo != null) {
                    showMedals(myMedalInfo);
                }
                fetchMedalFromNetwork();
            }

            @Override
            public void onError(Throwable throwable) {
                // If the cache cannot be read or parsed, the screen goes straight to the network.
                fetchMedalFromNetwork();
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    private void fetchMedalFromNetwork() {
        subscription = rx.Observable.fromCallable(new Callable<MyMedalInfo>() {
            @Override
            public MyMedalInfo call() throws JSONException {
                return fetchMedal();
            }

            public MyMedalInfo fetchMedal() throws JSONException {
                MyMedalInfo myMedalInfo = null;
                JSONObject resultJson = new ApiClient(achievement).getMyMedalInfo();
                // Only a zero errno yields data. The raw data string is both parsed and cached for
                // 2,592,000 (30 days in seconds). Otherwise null is returned, and onNext leaves
                // whatever the cache drew.
                if (resultJson.getInt("errno") == 0) {
                    myMedalInfo = GsonUtils.fromJson(resultJson.getString("data"), MyMedalInfo.class);
                    achievement.appState.put("MyMedalInfo", resultJson.getString("data"), 60 * 60 * 24 * 30);
                }
                return myMedalInfo;
            }
        }).subscribeOn(Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<MyMedalInfo>() {

            @Override
            public void onNext(MyMedalInfo myMedalInfo) {
                if (myMedalInfo != null) {
                    showMedals(myMedalInfo);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // A failed request shows a generic error, and any sections drawn from the cache
                // stay on screen.
                achievement.showDefaultNetworkError();
            }

            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Builds three slots: 0 is the obtained section, 1 a separator from interval_view, and 2 the
     * not-obtained section. Slots 1 and 2 are skipped when the no-medal list is null or empty, so
     * a user with no locked medals sees only slot 0.
     */
    private void showMedals(MyMedalInfo myMedalInfo) {
        try {
            // Clearing first lets the network result replace the cached rendering instead of being
            // appended after it.
            container.removeAllViews();
            for (int i = 0; i < 3; i++) {
                View convertView;
                TextView title;
                TextView num;
                MyGridView grid;
                LinearLayout emptyLayout;
                MedalAdapter gridAdapter = null;
                if (!((myMedalInfo.getNomedallist() == null || myMedalInfo.getNomedallist().size() == 0) && (i == 1 || i == 2))) {
                    if (i != 1) {
                        LayoutInflater inflater = LayoutInflater.from(achievement);
                        convertView = inflater.inflate(R.layout.fragment_my_honor_main, null);
                        title = (TextView) convertView.findViewById(R.id.title);
                        num = (TextView) convertView.findViewById(R.id.num);
                        grid = (MyGridView) convertView.findViewById(R.id.grid);
                        emptyLayout = (LinearLayout) convertView.findViewById(R.id.empty);

                        if (i == 0) {
                            // With obtained medals, the grid shows and the count comes from
                            // getHadnum in brackets, e.g. "(4)". Otherwise the empty layout
                            // replaces the grid, the count is "(0)", and the title keeps whatever
                            // the layout has.
                            if (myMedalInfo.getHadmedallist() != null && myMedalInfo.getHadmedallist().size() > 0) {
                                grid.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.GONE);
                                title.setText("已获得荣誉");
                                num.setText(new StringBuilder("(").append(myMedalInfo.getHadnum()).append(")"));
                                gridAdapter = new MedalAdapter(myMedalInfo.getHadmedallist(), false);
                            } else {
                                num.setText(new StringBuilder("(0)"));
                                grid.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Slot 2 lists the locked medals with getNonum as the count. Its
                            // adapter is built with locked set, so each item gets the lock
                            // overlay.
                            title.setText("未获得荣誉");
                            num.setText(new StringBuilder("(").append(myMedalInfo.getNonum()).append(")"));
                            gridAdapter = new MedalAdapter(myMedalInfo.getNomedallist(), true);
                        }
                        if (gridAdapter != null) {
                            grid.setAdapter(gridAdapter);
                            gridAdapter.notifyDataSetChanged();
                        }
                    } else {
                        convertView = LayoutInflater.from(achievement).inflate(R.layout.interval_view, null);
                    }

                    container.addView(convertView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid adapter over one medal list; locked decides whether items show the lock overlay and
     * which text colour they use.
     */
    private class MedalAdapter extends BaseAdapter {
        List<Medal> medals;
        boolean locked;

        public MedalAdapter(List<Medal> medals, boolean locked) {
            this.medals = medals;
            this.locked = locked;
        }

        @Override
        public int getCount() {
            return medals.size();
        }

        @Override
        public Object getItem(int position) {
            return medals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Medal medal = medals.get(position);
            MedalViewHolder holder;
            // View-holder reuse: a new row is inflated and its views cached in the tag, while a
            // recycled row gets them back from the tag. Every field below is therefore set again
            // on each bind.
            if (convertView == null) {
                holder = new MedalViewHolder();
                LayoutInflater inflater = LayoutInflater.from(achievement);
                convertView = inflater.inflate(R.layout.fragment_my_honor_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.img);
                holder.nameText = (TextView) convertView.findViewById(R.id.text);
                holder.lockIcon = (ImageView) convertView.findViewById(R.id.foggy);
                convertView.setTag(holder);
            } else {
                holder = (MedalViewHolder) convertView.getTag();
            }
            if (locked) {
                holder.lockIcon.setVisibility(View.VISIBLE);
                holder.nameText.setTextColor(ContextCompat.getColor(achievement,R.color.dynamic_type));
            } else {
                holder.lockIcon.setVisibility(View.GONE);
                holder.nameText.setTextColor(ContextCompat.getColor(achievement,R.color.new4black));
            }
            ImageLoader2.loadImage(medal.getIcon(), holder.icon, achievement);
            holder.nameText.setText(medal.getName());
            // The listener is set on each bind, so a recycled icon opens the medal now at this
            // position. Setting achievement.medal before showing HonorDetailFragment is what tells
            // that fragment which medal to describe.
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    achievement.medal = medal;
                    achievement.showFragment(new HonorDetailFragment());
                }
            });
            return convertView;
        }

        private class MedalViewHolder {
            private ImageView icon;
            private TextView nameText;
            private ImageView lockIcon;
        }
    }

}
