/*
 * Binds one forum-detail advertisement map to a row inflated from the expanded item layout,
 * choosing a small-cover or big-image arrangement by advert_type. A tap on the row's click area
 * opens the Advertisement activity with the advert URL. The row shows only inside its start/end
 * window, measured in seconds since the epoch, and collapses to zero height outside it.
 */
package com.zenvivik.android.forum.detail;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Advertisement;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import java.util.Map;

public class AdvertViewHolder extends ForumDetailHolder {

    /**
     * These initializers run after the superclass constructor returns, so findView searches the
     * layout that constructor inflated.
     */
    private LinearLayout rootLayout = (LinearLayout)findView(R.id.ll_root),
            clickLayout = (LinearLayout)findView(R.id.ll_click),
            firstLayout=(LinearLayout) findView(R.id.ll_advertisement_first),
            smallLayout=(LinearLayout) findView(R.id.ll_advertisement_small);

    private ImageView avatarView = (ImageView)findView(R.id.iv_advertisement_avatar),
            subjectIcon = (ImageView)findView(R.id.tv_advertisement_subject_icon),
            bigIconView= (ImageView)findView(R.id.iv_advertisement_big_icon);

    private TextView usernameView = (TextView)findView(R.id.tv_advertisement_username),
            smallTagView =  (TextView)findView(R.id.tv_advertisement_small_tag),
            subjectView = (TextView)findView(R.id.tv_advertisement_subject);


    public AdvertViewHolder(ViewGroup parent) {
        super(parent, R.layout.activity_forum_detail_item_expand);
    }

    public void bindAdvertisement(final Map<String, Object> advert) {
        // A missing key or a non-numeric time throws inside this block and is only printed,
        // leaving the row partly bound.
        try{
            usernameView.setText(advert.get("advert_username").toString());

            subjectView.setText(advert.get("advert_title").toString());
            // "digest_normal" shows the small cover and avatar with a 53 dp left margin.
            // "digest_bigimage" shows the big cover and tag with a 12 dp left margin. Any other
            // type leaves visibility and margins as they were.
            if(advert.get("advert_type").toString().equals("digest_normal")){
                smallLayout.setVisibility(View.VISIBLE);
                bigIconView.setVisibility(View.GONE);

                ImageLoader2.loadImage(advert.get("advert_coversrc").toString(),subjectIcon,
                        activity, R.drawable.ic_launcher_ic);
                // 头像
                ImageLoader2.loadImage(advert.get("advert_avatar").toString(), avatarView, activity);

                smallTagView.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams)firstLayout.getLayoutParams()).setMargins(
                        ActivityNavigator.dpToPx(activity, 53.0F), ActivityNavigator.dpToPx(activity, 16.0F),
                        ActivityNavigator.dpToPx(activity, 12.0F), 0);
            }
            else if(advert.get("advert_type").toString().equals("digest_bigimage")){
                ImageLoader2.loadImage(advert.get("advert_coversrc").toString(),bigIconView,
                        activity, R.drawable.ic_launcher_huatik);
                smallTagView.setVisibility(View.VISIBLE);
                smallLayout.setVisibility(View.GONE);
                bigIconView.setVisibility(View.VISIBLE);

                ((LinearLayout.LayoutParams)firstLayout.getLayoutParams()).setMargins(
                        ActivityNavigator.dpToPx(activity, 12.0F), ActivityNavigator.dpToPx(activity, 16.0F),
                        ActivityNavigator.dpToPx(activity, 12.0F), 0);
            }

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read from the same map when the tap happens, not at bind time.
                    String url =advert.get("advert_url").toString();
                    Intent intent=new Intent(activity,Advertisement.class);
                    intent.putExtra("url",url);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            };

            clickLayout.setOnClickListener(listener);

            //startime 和 endtime都为0时是无限制
            int endTime=Integer.parseInt(advert.get("advert_endtime").toString());
            int startTime=Integer.parseInt(advert.get("advert_starttime").toString());
            Long tsLong = System.currentTimeMillis()/1000;
            // With start 0, end 1000 and now 2000, the second branch hides the row. With start
            // 5000, end 0 and now 2000, the third branch hides it. With start 1000, end 3000 and
            // now 2000, the last branch shows it.
            if(endTime==0&&startTime==0){
                rootLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                rootLayout.setVisibility(View.VISIBLE);
            }else if(endTime!=0&&endTime<tsLong){
                //当前时间大于结束时间
                rootLayout.setVisibility(View.GONE);
                // The height goes to 0 along with GONE, and back to WRAP_CONTENT when shown,
                // because a recycled holder keeps the layout params of its previous advert.
                rootLayout.getLayoutParams().height = 0;
            }else if(startTime!=0&&startTime>tsLong){
                //当前时间小于开始时间
                rootLayout.setVisibility(View.GONE);
                rootLayout.getLayoutParams().height = 0;
            }else{
                rootLayout.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                rootLayout.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void bind(Object item) {
        // The cast runs outside bindAdvertisement's try block, so an item that is not a Map throws
        // ClassCastException from here.
        bindAdvertisement((Map<String,Object>)item);
    }
}
