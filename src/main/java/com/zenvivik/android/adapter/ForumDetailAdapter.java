/*
 * Turns a list of map items into the rows of a forum detail screen, choosing a holder class from
 * each item's "type" string. getViewType maps that string to a small integer, and
 * OnCreateViewHolder turns the integer into a holder. Most holders are set up there with the
 * activity, forum name, description, image size and poster flag stored in this adapter. The
 * setters must therefore run before rows are first created. The public swipeDelegate is handed
 * this adapter and receives any swipe listener set on it.
 */
package com.zenvivik.android.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.ForumDetailActivity;
import com.zenvivik.android.forum.detail.AdvertViewHolder;
import com.zenvivik.android.forum.detail.DigestItemHolder;
import com.zenvivik.android.forum.detail.EmptyHolder;
import com.zenvivik.android.forum.detail.EmptyViewHolder;
import com.zenvivik.android.forum.detail.ForumTitleBarHolder;
import com.zenvivik.android.forum.detail.SpecialTopicHolder;
import com.zenvivik.android.forum.detail.ThreadGradeHolder;
import com.zenvivik.android.jude95.BaseViewHolder;
import com.zenvivik.android.jude95.EasyAdapter;
import com.zenvivik.android.swipe.SwipeMode;
import com.zenvivik.android.swipe.SwipeDelegate;
import com.zenvivik.android.swipe.SwipeItemHost;

import java.util.Map;

/**
 * Items are untyped Objects, but getViewType casts each one to a Map, so every item must be a Map
 * with a "type" key.
 */
public class ForumDetailAdapter extends EasyAdapter<Object> implements SwipeItemHost{

    private String forumDescription;
    private boolean showPoster;
    private boolean showDigest;
    private String forumName;
    private int viewMode;
    private int imageSize;
    private ForumDetailActivity activity;
    /**
     * Built with this adapter as its host, so it can ask getSwipeLayoutId which child view inside
     * a row takes part in swiping.
     */
    public SwipeDelegate swipeDelegate = new SwipeDelegate(this);
    private Handler handler;
    public ForumDetailAdapter(Context context) {
        super(context);
    }

    @Override
    public int getViewType(int position) {
        // An item without a "type" key makes toString throw a NullPointerException, and a non-Map
        // item makes the cast fail.
        Map map = (Map) getItem(position);
        String type = map.get("type").toString();
        // Two type strings share one view type where a branch tests both. For example, "stopic"
        // and "updatestopic" both give 1, and any unknown string such as "banner" falls through to
        // 6.
        if(type.equals("threadgrade")) {
            return 0;
        } else if(type.equals("stopic") || type.equals("updatestopic")) {
            return 1;
        } else if(type.equals("digest_one") || type.equals("digest_more")) {
            return 2;
        } else if(type.equals("advert")){
            return 3;
        } else if(type.equals("empty")) {
            return 4;
        } else if(type.equals("title")) {
            return 5;
        } else {
            return 6;
        }

    }

    @Override
    public BaseViewHolder OnCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder dataViewHolder;
        // The cases match the numbers from getViewType. Values reach the holders only through
        // these calls at creation time, so a holder that is reused keeps whatever was set up when
        // it was built.
        switch (viewType) {
            case 0:
                dataViewHolder = new ThreadGradeHolder(parent);
                ((ThreadGradeHolder) dataViewHolder)
                        .setup(activity, forumName, forumDescription, imageSize, showPoster);
                break;
            case 1:
                dataViewHolder = new SpecialTopicHolder(parent);
                ((SpecialTopicHolder) dataViewHolder)
                        .setup(activity, forumName, forumDescription, imageSize, showPoster);
                ((SpecialTopicHolder) dataViewHolder).setShowSelect(showDigest);
                break;
            case 2:
                // Besides the shared setup, this holder gets viewMode as its digest count and a
                // reference to this adapter.
                dataViewHolder = new DigestItemHolder(parent);
                ((DigestItemHolder) dataViewHolder).setup(activity, forumName, forumDescription,
                        imageSize, showPoster);
                ((DigestItemHolder) dataViewHolder).setDigestCount(viewMode);
                ((DigestItemHolder) dataViewHolder).setAdapter(this);
                break;
            case 3:
                dataViewHolder = new AdvertViewHolder(parent);
                ((AdvertViewHolder) dataViewHolder)
                        .setup(activity, forumName, forumDescription, imageSize, showPoster);
                break;
            case 4:
                // Empty rows need no forum data, so no setup is called.
                dataViewHolder = new EmptyHolder(parent);
                break;
            case 5:
                dataViewHolder = new ForumTitleBarHolder(parent);
                ((ForumTitleBarHolder) dataViewHolder)
                        .setup(activity, forumName, forumDescription, imageSize, showPoster);
                ((ForumTitleBarHolder) dataViewHolder).setDigestCount(viewMode);
                break;
            default:
                // Type 6, meaning any unrecognised type string, gets a different empty holder from
                // type 4.
                dataViewHolder = new EmptyViewHolder(parent);
                break;
        }
        return dataViewHolder;
    }

    public void setForumDescription(String forumDescription) {
        this.forumDescription = forumDescription;
    }

    public void setShowPoster(boolean showPoster) {
        this.showPoster = showPoster;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setShowDigest(boolean showDigest) {
        this.showDigest = showDigest;
    }

    public void setForumName(String forumName) {
        this.forumName = forumName;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public void setActivity(ForumDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getSwipeLayoutId(int position) {
        // Every position uses the same swipe view id, whatever its item type.
        return R.id.sdv_root;
    }
    public void setSwipeListener(SwipeMode.SwipeListener swipeListener) {
        // Passed straight to the delegate, which is built together with the adapter, so this can
        // be called at any time.
        this.swipeDelegate.setSwipeListener(swipeListener);
    }
}
