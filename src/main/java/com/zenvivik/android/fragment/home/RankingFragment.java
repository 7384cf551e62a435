/*
 * Shows a ranking panel. On creation it fetches the top list from the API on an IO thread, then on
 * the main thread inflates one row per entry into a vertical container, and it may add a row for
 * the signed-in user's own rank. A spinner shows while loading and is hidden on every outcome;
 * failures show an error plus an empty placeholder. Tapping the close icon or the area view1 asks
 * the host activity to hide the panel, and a pending request is cancelled when the view is
 * destroyed.
 */
package com.zenvivik.android.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;

import rx.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * @describe 排行榜列表
 */

public class RankingFragment extends Fragment implements View.OnClickListener{

    /**
     * Host activity, cast in onCreateView. It is the Context for inflating and image loading, and
     * it shows errors and hides the panel.
     */
    private MyHome home;

    /**
     * Kept so that onDestroyView can cancel a request still in flight.
     */
    private Subscription rankingSubscription;

    private View closeArea,loadingLine;
    private ImageView closeIcon;
    private CircleProgressBar loadingProgress;

    private LinearLayout rankingContent,emptyLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View this_view = inflater.inflate(R.layout.fragment_my_home_ranking, container, false);

        home = (MyHome) getActivity();

        closeIcon = (ImageView) this_view.findViewById(R.id.iv_close);
        loadingProgress = (CircleProgressBar) this_view.findViewById(R.id.loadingImageView);
        loadingProgress.setColorSchemeResources(R.color.newblue, R.color.newred);
        closeArea = this_view.findViewById(R.id.view1);
        loadingLine= this_view.findViewById(R.id.v_loadingline);

        rankingContent= (LinearLayout) this_view.findViewById(R.id.ll_ranking_content);
        emptyLayout= (LinearLayout) this_view.findViewById(R.id.ll_empty_view);

        // Runs on each view creation, so recreating the view triggers one new fetch.
        loadRanking();

        return this_view;
    }

    /**
     * Starts the spinner, then fetches the ranking. The callbacks touch the views found in
     * onCreateView, so this must run after they are assigned.
     */
    private void loadRanking() {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingProgress.start();

        rankingSubscription = rx.Observable.fromCallable(new Callable() {
            @Override
            public Object call() {
                return fetchRanking();
            }

            private JSONObject fetchRanking() {
                ApiClient client = new ApiClient(home);
                // A null result is passed through and handled in onNext rather than treated as an
                // error.
                JSONObject rankingResult = client.getStatisticsRank();

                return rankingResult;

            }

        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {

            //相应后事件
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable ex) {
                // Only exceptions thrown by the request reach this point. The spinner and loading
                // line are hidden here just as at the end of onNext.
                home.showDefaultNetworkError();
                emptyLayout.setVisibility(View.VISIBLE);
                loadingLine.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
                loadingProgress.stop();
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onNext(JSONObject result) {
                try {
                    if (result != null && result.getInt("errno") == 0) {

                        List<Map<String, Object>> rankingDatas=new ArrayList<Map<String, Object>>();

                        // Old rows are cleared first so that a repeated load does not duplicate
                        // the list.
                        rankingContent.removeAllViews();

                        rankingDatas = JsonUtils.jsonArrayToList(home,result.getJSONObject("data").getJSONArray("toplist"));

                        for(int i=0;i<rankingDatas.size();i++){
                            View v=LayoutInflater.from(home).inflate(R.layout.fragment_my_home_ranking_item,null);
                            ImageView myrank_first= (ImageView) v.findViewById(R.id.iv_ranking);
                            TextView myrank_last= (TextView) v.findViewById(R.id.tv_ranking);
                            ImageView user_avatar=(ImageView) v.findViewById(R.id.iv_avatar);
                            TextView user_name= (TextView) v.findViewById(R.id.tv_username);
                            TextView user_show_num=(TextView) v.findViewById(R.id.tv_show_num);

                            Map<String, Object> itemData = rankingDatas.get(i);
                            user_name.setSingleLine();
                            // Ranks 1 to 3 (i = 0, 1, 2) show a medal image. From rank 4 on, the
                            // text shows i + 1; for example, i = 3 shows 4.
                            if(i<3){
                                myrank_first.setVisibility(View.VISIBLE);
                                myrank_last.setVisibility(View.GONE);
                                if(i==0){
                                    ImageLoader2.loadImage(R.drawable.my_home_ranking_first, myrank_first, home);
                                }else if(i==1){
                                    ImageLoader2.loadImage(R.drawable.my_home_ranking_second, myrank_first, home);
                                }else{
                                    ImageLoader2.loadImage(R.drawable.my_home_ranking_thrid, myrank_first, home);
                                }
                            }else{
                                myrank_first.setVisibility(View.GONE);
                                myrank_last.setVisibility(View.VISIBLE);
                                myrank_last.setText(String.valueOf(i + 1));
                            }
                            user_name.setText(itemData.get("username").toString());
                            user_show_num.setText(itemData.get("viewcount").toString());

                            // The top entry is drawn in red.
                            if(i==0){
                                user_name.setTextColor( android.support.v4.content.ContextCompat.getColor(home,R.color.ff0000));
                                user_show_num.setTextColor(android.support.v4.content.ContextCompat.getColor(home,R.color.ff0000));
                            }

                            // The signed-in user's row is drawn in orange. Because this runs after
                            // the red rule, orange wins when that user is first. A null username
                            // on either side throws NullPointerException, which the catch block
                            // handles.
                            if(BaseActivity.account.getUsername().equals(itemData.get("username").toString())){
                                user_name.setTextColor( android.support.v4.content.ContextCompat.getColor(home,R.color.ff6600));
                                user_show_num.setTextColor(android.support.v4.content.ContextCompat.getColor(home,R.color.ff6600));
                            }
                            ImageLoader2.loadImage(itemData.get("avatar").toString(), user_avatar, home);
                            rankingContent.addView(v);
                        }
                        // num is read as a string first because it may hold the text 1000+.
                        String my_num=result.getJSONObject("data").getJSONObject("myrank").getString("num");

                        //加入我的排名情况
                        if(my_num.equals("1000+")||result.getJSONObject("data").getJSONObject("myrank").getInt("num")>10){
                            View v=LayoutInflater.from(home).inflate(R.layout.fragment_my_home_ranking_item,null);
                            TextView myrank_num_text= (TextView) v.findViewById(R.id.tv_ranking);
                            ImageView user_avatar=(ImageView) v.findViewById(R.id.iv_avatar);
                            TextView user_name= (TextView) v.findViewById(R.id.tv_username);
                            TextView user_show_num=(TextView) v.findViewById(R.id.tv_show_num);

                            // The myrank object is turned into a map so its fields are read the
                            // same way as toplist entries.
                            Map<String, Object> itemData = JsonUtils.jsonObjectToMap(home,result.getJSONObject("data").getJSONObject("myrank"));

                            myrank_num_text.setText(itemData.get("num").toString());
                            user_name.setText(itemData.get("username").toString());
                            user_show_num.setText(itemData.get("viewcount").toString());
                            // The whole own-rank row, including the rank number, is orange.
                            myrank_num_text.setTextColor(android.support.v4.content.ContextCompat.getColor(home,R.color.ff6600));
                            user_name.setTextColor( android.support.v4.content.ContextCompat.getColor(home,R.color.ff6600));
                            user_show_num.setTextColor(android.support.v4.content.ContextCompat.getColor(home,R.color.ff6600));
                            ImageLoader2.loadImage(itemData.get("avatar").toString(), user_avatar, home);
                            rankingContent.addView(v);
                        }

                    } else {
                        // A non-zero errno shows the server's errstr, and a null result shows the
                        // generic network error; either way the empty layout appears.
                        if(result != null) {
                            home.showToast(result.getString("errstr"));
                        }else {
                            home.showDefaultNetworkError();
                        }
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    home.showDefaultNetworkError();
                    emptyLayout.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }

                // Reached after success, an error code or an exception alike, so the spinner is
                // always stopped once onNext runs.
                loadingLine.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.GONE);
                loadingProgress.stop();
            }

        });

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listeners are attached here because the views only exist after onCreateView() has inflated and
        // found them.
        closeIcon.setOnClickListener(this);
        closeArea.setOnClickListener(this);
    }
    @Override
    public void onDestroyView() {
        // Unsubscribing stops a late onNext or onError from touching the views of a destroyed
        // layout.
        if (rankingSubscription != null && !rankingSubscription.isUnsubscribed()) {
            rankingSubscription.unsubscribe();
        }
        super.onDestroyView();
    }
    @Override
    public  void onClick(View view){
        // The close icon and view1 both hide the panel; other ids are ignored.
        switch (view.getId()) {
            case R.id.iv_close:
            case R.id.view1:
                home.hideRankingPanel();
                break;
        }
    }
}
