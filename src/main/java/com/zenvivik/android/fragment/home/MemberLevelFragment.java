/*
 * Shows the user's membership level screen: a header with the current level name and badge, the
 * points still needed to move up, and a row of five level badges joined by four progress bars. The
 * host calls setLevelInfo to store level, progress and points, and onCreateView reads them, so
 * that call has to come first. The badge row is built in a one-shot global-layout callback,
 * because the bar widths depend on the measured width of listLayout. setBarBackground picks each
 * bar's fill, and the back button and help link hand control back to MyHome or ActivityNavigator.
 */
package com.zenvivik.android.fragment.home;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

/**
 * @Description:(我的页面->会员等级)
 */
public class MemberLevelFragment extends Fragment implements View.OnClickListener
{
    private MyHome homeActivity;
    private ImageView backButton;
    private TextView titleText;
    private ImageView icon;
    private ImageView background;
    private TextView levelText;
    private TextView needText;
    private TextView urlText;
    private LinearLayout listLayout;
    private LinearLayout headLayout;
    private View rootView;
    private int level;
    private int points;
    /**
     * Fraction of the current level already reached. It scales the width of the current level's
     * bar, so 0.5 fills half of it.
     */
    private double progress;


    /**
     * Must be called before the view is created, because onCreateView and the layout callback only
     * read these fields and never refresh from them later.
     */
    public void setLevelInfo(int level, double progress, int points)
    {
        this.level = level;
        this.progress = progress;
        this.points = points;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_member_level, container, false);
        homeActivity = (MyHome) getActivity();
        rootView = view.findViewById(R.id.root);
        titleText = (TextView) view.findViewById(R.id.tv_title_text);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        icon = (ImageView) view.findViewById(R.id.icon);
        background = (ImageView) view.findViewById(R.id.bg);
        levelText = (TextView) view.findViewById(R.id.level);
        needText = (TextView) view.findViewById(R.id.need);
        listLayout = (LinearLayout) view.findViewById(R.id.list);
        headLayout = (LinearLayout) view.findViewById(R.id.head);
        urlText = (TextView) view.findViewById(R.id.url);
        urlText.setOnClickListener(this);



        titleText.setText("会员等级");
        needText.setText(new StringBuffer("升级还需").append(points).append("积分"));
        // Levels 1 to 5 map to the five tier names and large badges. Any other value leaves both
        // the level text and the icon unset.
        switch (level)
        {
            case 1:
                levelText.setText(new StringBuffer("当前等级：").append("铜牌"));
                ImageLoader2.loadImage(R.drawable.member_level_b_1, icon, homeActivity);
                break;
            case 2:
                levelText.setText(new StringBuffer("当前等级：").append("银牌"));
                ImageLoader2.loadImage(R.drawable.member_level_b_2, icon, homeActivity);
                break;
            case 3:
                levelText.setText(new StringBuffer("当前等级：").append("金牌"));
                ImageLoader2.loadImage(R.drawable.member_level_b_3, icon, homeActivity);
                break;
            case 4:
                levelText.setText(new StringBuffer("当前等级：").append("铂金"));
                ImageLoader2.loadImage(R.drawable.member_level_b_4, icon, homeActivity);
                break;
            case 5:
                levelText.setText(new StringBuffer("当前等级：").append("钻石"));
                ImageLoader2.loadImage(R.drawable.member_level_b_5, icon, homeActivity);
                break;
        }
        // Work that needs real view sizes waits until the first layout pass, when
        // listLayout.getWidth() is known instead of 0.
        headLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The header and the background image get the same height, 0.904 of the screen
                // width; for example, 1080px gives 976px.
                int height = (int) (homeActivity.getScreenWidth() * 0.904);

                ViewGroup.LayoutParams params = background.getLayoutParams();
                headLayout.getLayoutParams().height = height;
                params.height = height;

                // Four bars share the row width left after 115dp is taken off. Example: a 1000px
                // row where 115dp is 345px gives (1000 - 345) / 4 = 163px per bar.
                int width = (listLayout.getWidth() - ActivityNavigator.dpToPx(homeActivity, 115)) / 4;

                // Builds one item per level from 1 to 5. Each item holds a badge and a bar that
                // leads to the next level.
                for (int i = 1; i < 6; i++)
                {
                    View view = LayoutInflater.from(homeActivity).inflate(R.layout.fragment_member_level_item, null);
                    RelativeLayout bg = (RelativeLayout) view.findViewById(R.id.bg);
                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    ImageView percentage = (ImageView) view.findViewById(R.id.percentage);

                    // The last level has no next level, so its bar container is hidden and given
                    // zero width, which leaves only the badge.
                    if (i == 5)
                    {
                        bg.setVisibility(View.GONE);
                        percentage.setVisibility(View.GONE);
                        bg.getLayoutParams().width = 0;
                    } else
                    {
                        bg.getLayoutParams().width = width;
                        // Finished levels get a full bar, the current level gets progress * width,
                        // and higher levels keep the bar width set in the item layout. Example:
                        // with level 2, progress 0.5 and width 163, bar 1 is 163px and bar 2 is
                        // 81px.
                        if (level > i)
                        {
                            percentage.getLayoutParams().width = width;
                        } else if (level == i)
                        {
                            percentage.getLayoutParams().width = (int) (progress * width);
                        }
                    }
                    // Badge 1 is always shown in colour. Badges 2 to 5 turn grey when they are
                    // above the user's level, and every bar except the fifth gets its fill from
                    // setBarBackground.
                    switch (i)
                    {
                        case 1:
                            ImageLoader2.loadImage(R.drawable.member_level_s_1, icon, homeActivity);
                            setBarBackground(i, percentage, R.drawable.member_level_b_sradient_1, R.drawable.member_level_br_sradient_1);
                            break;
                        case 2:
                            if (i > level)
                            {
                                ImageLoader2.loadImage(R.drawable.member_level_gray_s_2, icon, homeActivity);
                            } else
                            {
                                ImageLoader2.loadImage(R.drawable.member_level_s_2, icon, homeActivity);
                            }
                            setBarBackground(i, percentage, R.drawable.member_level_b_sradient_2, R.drawable.member_level_br_sradient_2);
                            break;
                        case 3:

                            if (i > level)
                            {
                                ImageLoader2.loadImage(R.drawable.member_level_gray_s_3, icon, homeActivity);
                            } else
                            {
                                ImageLoader2.loadImage(R.drawable.member_level_s_3, icon, homeActivity);
                            }
                            setBarBackground(i, percentage, R.drawable.member_level_b_sradient_3, R.drawable.member_level_br_sradient_3);
                            break;
                        case 4:
                            if (i > level)
                            {
                                ImageLoader2.loadImage(R.drawable.member_level_gray_s_4, icon, homeActivity);
                            } else
                            {
                                ImageLoader2.loadImage(R.drawable.member_level_s_4, icon, homeActivity);
                            }
                            setBarBackground(i, percentage, R.drawable.member_level_b_sradient_4, R.drawable.member_level_br_sradient_4);
                            break;
                        case 5:
                            if (i > level)
                            {
                                ImageLoader2.loadImage(R.drawable.member_level_gray_s_5, icon, homeActivity);
                            } else
                            {
                                ImageLoader2.loadImage(R.drawable.member_level_s_5, icon, homeActivity);
                            }
                            break;
                    }

                    listLayout.addView(view);
                }

                // The listener removes itself after the first run. Adding the items starts new
                // layout passes, and each pass would otherwise add five more items. The older
                // method name is used below Jelly Bean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    headLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    headLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                homeActivity.hideBottomPanel();
            }
        });

        //拦截点击，避免穿透到下层
        rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
    }

    /**
     * Finished levels get normalRes and the current level gets highlightRes. A bar for a higher
     * level gets no background call, so it keeps whatever the item layout defines.
     */
    private void setBarBackground(int index, ImageView view, int normalRes, int highlightRes)
    {
        if (level > index)
        {
            view.setBackgroundResource(normalRes);
        } else if (level == index)
        {
            view.setBackgroundResource(highlightRes);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.url:
                // Opens the help page about earning points through the app's advertisement/web
                // opener.
                ActivityNavigator.openAdvertisement(homeActivity, "http://article.studyforum.example/help/index.html#getscore");
                break;
        }
    }
}
