/*
 * Shows the finished event poster for purchase: the rendered poster bitmap, a blurred backdrop
 * chosen by the Poster activity's bgIndex, and the kcoin and diamond prices. Layout listeners size
 * the shadow and the poster image from their measured heights once. Creating the fragment sets
 * poster.ready back to true, and the next button opens the pay dialog.
 */
package com.zenvivik.android.poster.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.ImageLoader2;

/**
 * 预览活动海报
 */
public class PreviewEventFragment extends BaseFragment implements View.OnClickListener {

    private ImageView blurImage;
    private ImageView bannerImage;
    private TextView nextText;
    private View shadowView;
    private Poster poster;
    private TextView kcoinText;
    private TextView diamondText;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_preview_event;
    }

    @Override
    protected void initContent(View view, Bundle savedInstanceState) {
        poster = (Poster) getActivity();
        shadowView = view.findViewById(R.id.shadow);
        blurImage = (ImageView) view.findViewById(R.id.blur);
        bannerImage = (ImageView) view.findViewById(R.id.img);
        nextText = (TextView) view.findViewById(R.id.next);
        kcoinText = (TextView) view.findViewById(R.id.kcoin);
        diamondText = (TextView) view.findViewById(R.id.diamond);
        // The prices are read once here; later changes to costKcoin or costDiamond do not update
        // these views.
        kcoinText.setText(String.valueOf(poster.costKcoin));
        diamondText.setText(String.valueOf(poster.costDiamond));

        shadowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The shadow is 0.562 of its own height plus 7 dp: a 1000 px height gives 562 px
                // plus 7 dp. The listener then removes itself, so this runs once.
                shadowView.getLayoutParams().width = (int)(shadowView.getHeight() * 0.562) + ActivityNavigator.dpToPx(poster, 7.0F);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    shadowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else {
                    shadowView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        bannerImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself after the first layout, so the width and bitmap are
                // set once.
                bannerImage.getLayoutParams().width = (int)(bannerImage.getHeight() * 0.562);
                // The width was set from the measured height, so 1000 px gives 562. If
                // posterBitmap is still null at this point, the image stays empty, because the
                // listener never runs again.
                bannerImage.setImageBitmap(poster.posterBitmap);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    bannerImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }else {
                    bannerImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // bgIndex 0 to 5 maps to backgrounds 1 to 6. Any other value leaves the blur view
        // empty.
        switch (poster.bgIndex){
            case 0:
                ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_1, blurImage, poster);
                break;
            case 1:
                ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_2, blurImage, poster);
                break;
            case 2:
                ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_3, blurImage, poster);
                break;
            case 3:
                ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_4, blurImage, poster);
                break;
            case 4:
                ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_5, blurImage, poster);
                break;
            case 5:
                ImageLoader2.loadBlurImage(R.drawable.edit_event_small_bg_6, blurImage, poster);
                break;
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        nextText.setOnClickListener(this);
        // Setting ready to true reopens the gate that the next button in
        // NewYearSelectPosterStyleFragment clears before rendering.
        poster.ready = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.next:
                // next is the only view given this listener.
                poster.showPayDialog("购买活动海报");
                break;
        }
    }

    @Override
    protected void goBack() {
        if (poster != null){
            poster.popFragment();
        }
    }
}
