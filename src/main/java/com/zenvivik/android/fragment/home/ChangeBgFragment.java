/*
 * Lets the user pick one of eight bundled background images from a two-column grid and saves the
 * choice for the current account. onCreateView reads the saved id and builds the grid, and the
 * inner adapter draws each thumbnail with a border on the selected one. Tapping a thumbnail only
 * changes selectedBgId in memory and redraws the grid. The confirm button writes the choice to the
 * shared preferences and tells MyHome to apply it. The confirm, close and overlay views then all
 * ask MyHome to hide the panel.
 */
package com.zenvivik.android.fragment.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class ChangeBgFragment extends Fragment implements View.OnClickListener
{
    private MyHome activity;
    private GridView gridView;
    private BgAdapter adapter;
    private LinearLayout rootLayout;

    private TextView yesText;
    private TextView closeIcon;
    private View overlayView;


    /**
     * Thumbnail size in pixels, shared with the adapter: each column is half the screen width
     * after 70dp of spacing is taken off, and the height is 0.66 of the width.
     */
    private int itemWidth;
    private int itemHeight;

    private List<Integer> bgIds;
    /**
     * The resource id picked in the grid. It starts as the saved value and is only written back to
     * the preferences when the user confirms.
     */
    private int selectedBgId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_my_home_change_bg, container, false);
        activity = (MyHome) getActivity();

        gridView = (GridView) contentView.findViewById(R.id.gv_grid);
        rootLayout = (LinearLayout) contentView.findViewById(R.id.root);

        yesText = (TextView) contentView.findViewById(R.id.tv_yes);
        closeIcon = (TextView) contentView.findViewById(R.id.iv_close);
        overlayView = contentView.findViewById(R.id.view1);


        // Example: on a 1080px screen where 70dp is 210px, itemWidth = (1080 - 210) / 2 = 435 and
        // itemHeight = (int)(435 * 0.66) = 287.
        itemWidth = (activity.getScreenWidth() - ActivityNavigator.dpToPx(activity, 70)) / 2;
        itemHeight = (int) (itemWidth * 0.66);


        // The preference key has the account uid appended, so each user keeps a separate
        // background. R.raw.b1 is the default when nothing is saved yet.
        selectedBgId = BaseActivity.appPrefs.getInt("my_home_bg_id" + BaseActivity.account.getUid(), R.raw.b1);

        bgIds = new ArrayList<Integer>();
        bgIds.add(R.raw.b1);
        bgIds.add(R.raw.b2);
        bgIds.add(R.raw.b3);
        bgIds.add(R.raw.b4);
        bgIds.add(R.raw.b5);
        bgIds.add(R.raw.b6);
        bgIds.add(R.raw.b7);
        bgIds.add(R.raw.b8);

        gridView.setColumnWidth(itemWidth);
        adapter = new BgAdapter();
        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        yesText.setOnClickListener(this);
        closeIcon.setOnClickListener(this);
        overlayView.setOnClickListener(this);
        // The root id has no case in onClick, so taps on the root are consumed and do nothing, and
        // they do not reach the views behind the panel.
        rootLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_yes:
                // The saved value is read again and compared, so the preference is written and the
                // activity re-renders only when the choice really changed.
                if (BaseActivity.appPrefs.getInt("my_home_bg_id" + BaseActivity.account.getUid(), R.raw.b1) != selectedBgId)
                {
                    BaseActivity.appPrefs.edit().putInt("my_home_bg_id" + BaseActivity.account.getUid(), selectedBgId).apply();
                    activity.setBackgroundImage(selectedBgId);
                }
            // tv_yes has no break and falls through to here, so confirming also closes the panel.
            // Close and overlay taps close it without saving, and the grid choice stays only in
            // memory.
            case R.id.iv_close:
            case R.id.view1:
                activity.hideBgPanel();
                break;
        }
    }

    class BgAdapter extends BaseAdapter
    {

        private LayoutInflater inflater = LayoutInflater.from(activity);

        public BgAdapter()
        {
        }

        @Override
        public int getCount()
        {
            return bgIds.size();
        }

        @Override
        public Object getItem(int position)
        {
            return bgIds.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View contentView = inflater.inflate(R.layout.fragment_change_bg_item, null);
            RoundedImageView imageView = (RoundedImageView) contentView.findViewById(R.id.iv_bg);
            imageView.getLayoutParams().height = itemHeight;
            imageView.requestLayout();

            // Only the item whose id equals selectedBgId gets the 4dp border. Every other item
            // gets 0 border width, which clears a border left over from a previous selection.
            if (selectedBgId == bgIds.get(position))
            {
                imageView.setBorderWidth((float) ActivityNavigator.dpToPx(activity, 4));
            } else
            {
                imageView.setBorderWidth(0f);
            }

            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Changes only the in-memory selection. notifyDataSetChanged redraws every
                    // item, which moves the border to the tapped thumbnail.
                    selectedBgId = bgIds.get(position);
                    notifyDataSetChanged();
                }
            });
            ImageLoader2.loadResourceScaled(bgIds.get(position), imageView, activity, 0.1f);
            return contentView;
        }
    }
}
