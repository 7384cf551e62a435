/*
 * Binds a list of business cards, each a map of string keys, into RecyclerView rows and tracks
 * which one the user has picked, passing the picked card's id to the hosting PostDetailActivity
 * through setCardId. A card with an empty coverimg is drawn as a preview built from the avatar and
 * name of BaseActivity.account, plus a MyBusinessCardDataInfo parsed from JSON that cardExtras
 * holds under the card's infoid. Any other card shows only its cover image. bindCardItem sets each
 * row's edge lines, tag and click handler, and bindCardDetails then toggles each contact field and
 * the separators between them. The pick lives in selectedIndex, and each click rebinds every row
 * so that only the picked row shows the select icon.
 */
package com.zenvivik.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.activitys.PostDetailActivity;
import com.zenvivik.android.bean.MyBusinessCardDataInfo;
import com.zenvivik.android.bean.MyBusinessCardInfo;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessCardAdapter extends RecyclerView.Adapter<BusinessCardAdapter.CardViewHolder> {
    private PostDetailActivity activity;
    /**
     * Rows in display order. Each map is read for the keys cardid, coverimg, bgimg and infoid, and
     * each value is turned into a string with toString, so a missing key throws.
     */
    private List<Map<String, Object>> cards;
    /**
     * JSON strings for the preview cards, keyed by each card's infoid. The constructor replaces
     * this empty default with the caller's map.
     */
    private Map<String, Object> cardExtras = new HashMap<String, Object>();
    /**
     * Position of the picked card. It starts at 0 to match the id the constructor reports, and
     * only a row click changes it.
     */
    private int selectedIndex = 0;
    private MyBusinessCardInfo myCardInfo;

    public BusinessCardAdapter() {}

    public BusinessCardAdapter(PostDetailActivity activity, List<Map<String, Object>> cards,
                               MyBusinessCardInfo myCardInfo, Map<String, Object> cardExtras) {
        this.activity = activity;
        this.cards = cards;
        this.cardExtras = cardExtras;
        this.myCardInfo = myCardInfo;
        // Reports the first card as the default choice before any click. The list must therefore
        // hold at least one card, or get(0) throws IndexOutOfBoundsException.
        activity.setCardId(cards.get(0).get("cardid").toString());
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }
    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        bindCardItem(holder, position);
    }


    public CardViewHolder inflateItem(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_postdetail_card, parent,
                    false);
        CardViewHolder viewHolder = new CardViewHolder(view);
        return viewHolder;
    }

    /**
     * Fills one row. All of it runs inside one try block, so an exception from a missing key, a
     * null field or bad JSON is printed. The row then keeps whatever the earlier steps set, plus
     * any state left over from a recycled view.
     */
    public void bindCardItem(CardViewHolder viewHolder, final int position) {
        try {
            final Map<String, Object> item = cards.get(position);
            // An empty cover image selects the preview face. Visibilities are set in both branches
            // because a recycled holder may last have shown the other kind of card.
            if (cards.get(position).get("coverimg").toString().equals("")) {
                viewHolder.coverImage.setVisibility(View.GONE);
                viewHolder.avatarImage.setVisibility(View.VISIBLE);
                viewHolder.previewLayout.setVisibility(View.VISIBLE);
                viewHolder.previewImage.setVisibility(View.VISIBLE);

                // The card's infoid is the key into cardExtras, and the stored value is JSON for
                // MyBusinessCardDataInfo. If there is no entry, get returns null and the toString
                // call throws.
                MyBusinessCardDataInfo info = GsonUtils.fromJson(cardExtras.get(item.get("infoid").toString()).
                        toString(), MyBusinessCardDataInfo.class);
                // The preview face takes its avatar from the account in BaseActivity rather than
                // from the card. The card's bgimg becomes the larger preview picture.
                ImageLoader2.loadImage(BaseActivity.account.getAvatar(),
                        viewHolder.avatarImage, activity);
                ImageLoader2.loadImage(cards.get(position).get("bgimg").toString(),
                        viewHolder.previewImage, activity);

                // Falls back to the account's username when the card has no display name.
                if (!info.getShowname().equals("")) {
                    viewHolder.nameText.setText(info.getShowname());
                } else {
                    viewHolder.nameText.setText(BaseActivity.account.getUsername());
                }

                // The regex alternative matches carriage returns and line feeds one at a time, so
                // "a\r\nb" becomes "ab" and the description fits on one line.
                String description = info.getDescription().replaceAll("\r|\n", "");
                viewHolder.descriptionText.setText(description);
                bindCardDetails(myCardInfo, viewHolder, info);
            } else {
                viewHolder.coverImage.setVisibility(View.VISIBLE);
                viewHolder.avatarImage.setVisibility(View.GONE);
                viewHolder.previewLayout.setVisibility(View.GONE);
                viewHolder.previewImage.setVisibility(View.GONE);
                ImageLoader2.loadImage(cards.get(position).get("coverimg").toString(), viewHolder.coverImage, activity);
            }

            ImageLoader2.loadImage(item.get("coverimg").toString(), viewHolder.coverImage, activity);

            // Only the first row shows the left edge line and the default tag, and only the last
            // row shows the right edge line. A one-card list therefore shows all three.
            if (position == 0) {
                viewHolder.leftLine.setVisibility(View.VISIBLE);
                viewHolder.defaultTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.leftLine.setVisibility(View.GONE);
                viewHolder.defaultTag.setVisibility(View.GONE);
            }

            // Each click calls notifyDataSetChanged, so this check runs again for every row and
            // hides the icon on the row picked before.
            if (selectedIndex == position) {
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE);
            }

            if (position == cards.size() - 1) {
                viewHolder.rightLine.setVisibility(View.VISIBLE);
            } else {
                viewHolder.rightLine.setVisibility(View.GONE);
            }

            // position and item are captured when the row is bound. The full rebind after each
            // click attaches fresh listeners with current values.
            viewHolder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedIndex = position;//记录当前选中的position
                    // The activity's card id always follows the last tapped row, or stays at card
                    // 0 if no row has been tapped.
                    activity.setCardId(item.get("cardid").toString());
                    notifyDataSetChanged();//重启绑定这些item数据
                }
            });

        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Shows or hides each optional field of a preview card, treating an empty string as absent. A
     * null from any getter throws and ends binding through the caller's catch. Both branches set
     * visibility so recycled rows do not keep stale fields.
     */
    private void bindCardDetails(MyBusinessCardInfo myCardInfo, CardViewHolder viewHolder, MyBusinessCardDataInfo info) {
        // web name
        if (!info.getCardurl().equals("")) {
            viewHolder.urlText.setVisibility(View.VISIBLE);

            if (!info.getUrlname().equals("")) {
                // The link label is the card's urlname followed by ">". When only the address is
                // set, a fixed Chinese prompt is used instead.
                viewHolder.urlText.setText(info.getUrlname() + ">");
            } else if (!info.getCardurl().equals("")) {
                viewHolder.urlText.setText("进入他的网址" + ">");
            }
        } else {
            viewHolder.urlText.setVisibility(View.INVISIBLE);
        }

        // QQ
        boolean hasQQ = false;
        if (!info.getQQnumber().equals("")) {
            viewHolder.interval3.setVisibility(View.VISIBLE);
            viewHolder.qqLayout.setVisibility(View.VISIBLE);
            viewHolder.qqText.setText(info.getQQnumber());
            viewHolder.qqText.setVisibility(View.VISIBLE);
            hasQQ = true;
        } else {
            viewHolder.interval3.setVisibility(View.GONE);
            viewHolder.qqLayout.setVisibility(View.GONE);
            viewHolder.qqText.setVisibility(View.GONE);
        }

        // Telphone
        if (!info.getTelphone().equals("")) {
            viewHolder.phoneLayout.setVisibility(View.VISIBLE);
            viewHolder.phoneText.setVisibility(View.VISIBLE);
            viewHolder.phoneText.setText(info.getTelphone());

            if (hasQQ) {
                viewHolder.interval3.setVisibility(View.VISIBLE);
            }
        } else {
            viewHolder.phoneLayout.setVisibility(View.GONE);
            viewHolder.phoneText.setVisibility(View.GONE);

            if (hasQQ) {
                viewHolder.interval3.setVisibility(View.GONE);
            }
        }

        // Wechat
        if (!info.getWechat().equals("")) {
            viewHolder.wechatText.setVisibility(View.VISIBLE);
            viewHolder.wechatText.setText("微信号: " + info.getWechat());
        } else {
            // INVISIBLE rather than GONE keeps the WeChat text's space in the layout. The QR image
            // below and the link label above do the same.
            viewHolder.wechatText.setVisibility(View.INVISIBLE);
        }

        // QR Code
        if (!info.getQrcode().equals("")) {
            viewHolder.wechatIcon.setVisibility(View.VISIBLE);
            ImageLoader2.loadImage(info.getQrcode(), viewHolder.wechatIcon, activity);
        } else {
            viewHolder.wechatIcon.setVisibility(View.INVISIBLE);
        }

        // company name
        boolean hasCompanyName = false;
        if (!info.getCompanyname().equals("")) {
            viewHolder.companyText.setVisibility(View.VISIBLE);
            viewHolder.companyText.setText(info.getCompanyname());
            hasCompanyName = true;
        } else {
            viewHolder.companyText.setVisibility(View.GONE);
        }

        // company position
        boolean hasCompanyPosition = false;
        if (!info.getPosition().equals("")) {
            viewHolder.positionText.setVisibility(View.VISIBLE);
            viewHolder.positionText.setText(info.getPosition());
            hasCompanyPosition = true;
        } else {
            viewHolder.positionText.setVisibility(View.GONE);
        }

        // province
        boolean hasProvince = false;
        if (!info.getProvincestr().equals("")) {
            viewHolder.provinceText.setVisibility(View.VISIBLE);
            viewHolder.provinceIcon.setVisibility(View.VISIBLE);
            viewHolder.provinceText.setText(info.getProvincestr());
            hasProvince = true;
        } else {
            viewHolder.provinceIcon.setVisibility(View.GONE);
            viewHolder.provinceText.setVisibility(View.GONE);
        }

        // interval1 follows the company, interval2 separates position and province
        if (hasCompanyName) {
            // All four combinations of position and province are handled, so both separators end
            // in a definite state whatever the recycled row last showed. For example, company and
            // position set with province empty gives interval1 VISIBLE and interval2 GONE.
            if (hasProvince || hasCompanyPosition) {
                viewHolder.interval1.setVisibility(View.VISIBLE);
            }

            if (hasCompanyPosition && hasProvince) {
                viewHolder.interval2.setVisibility(View.VISIBLE);
            }

            if (hasCompanyPosition && !hasProvince) {
                viewHolder.interval2.setVisibility(View.GONE);
            }

            if (!hasCompanyPosition && hasProvince) {
                viewHolder.interval2.setVisibility(View.GONE);
            }

            if (!hasCompanyPosition && !hasProvince) {
                viewHolder.interval1.setVisibility(View.GONE);
                viewHolder.interval2.setVisibility(View.GONE);
            }

        } else {
            // With no company, nothing follows it, but interval2 still splits position from
            // province when both are present.
            viewHolder.interval1.setVisibility(View.GONE);
            if (hasCompanyPosition && hasProvince ) {
                viewHolder.interval2.setVisibility(View.VISIBLE);
            } else {
                viewHolder.interval2.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Holds the card layout's child views, looked up once when the view is inflated so that each
     * bind can reach them directly.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        ImageView coverImage;
        ImageView selectIcon;
        TextView defaultTag;
        RelativeLayout clickArea;
        View leftLine;
        View rightLine;
        ImageView previewImage;
        LinearLayout previewLayout;
        TextView urlText;
        TextView nameText;
        TextView companyText;
        TextView positionText;
        TextView provinceText;
        ImageView provinceIcon;
        TextView descriptionText;
        ImageView wechatIcon;
        TextView wechatText;
        LinearLayout qqLayout;
        TextView qqText;
        LinearLayout phoneLayout;
        TextView phoneText;
        ImageView avatarImage;
        View interval1;
        View interval2;
        View interval3;

        public CardViewHolder(View view) {
            super(view);

            coverImage = (ImageView) view.findViewById(R.id.bg);
            selectIcon = (ImageView) view.findViewById(R.id.select);
            defaultTag = (TextView) view.findViewById(R.id.tdefault);
            clickArea = (RelativeLayout) view.findViewById(R.id.click);
            leftLine = view.findViewById(R.id.left);
            rightLine = view.findViewById(R.id.right);
            previewImage = (ImageView) view.findViewById(R.id.iv_preview_main);
            previewLayout = (LinearLayout) view.findViewById(R.id.ll_preview_linear);
            urlText = (TextView) view.findViewById(R.id.tv_preview_main_url);
            nameText = (TextView) view.findViewById(R.id.tv_preview_main_name);
            companyText = (TextView) view.findViewById(R.id.tv_preview_main_company);
            positionText = (TextView) view.findViewById(R.id.tv_preview_main_position);
            provinceText = (TextView) view.findViewById(R.id.tv_preview_main_province);
            provinceIcon = (ImageView) view.findViewById(R.id.iv_preview_main_province);
            descriptionText = (TextView) view.findViewById(R.id.tv_preview_main_description);
            wechatIcon = (ImageView) view.findViewById(R.id.iv_preview_main_wechat);
            wechatText = (TextView) view.findViewById(R.id.tv_preview_main_wechat);
            qqLayout = (LinearLayout) view.findViewById(R.id.ll_preview_main_qq);
            qqText = (TextView) view.findViewById(R.id.tv_preview_main_qq);
            phoneLayout = (LinearLayout) view.findViewById(R.id.ll_preview_main_telephone);
            phoneText = (TextView) view.findViewById(R.id.tv_preview_main_telephone);
            avatarImage = (ImageView) view.findViewById(R.id.iv_preview_main_avatar);
            interval1 = view.findViewById(R.id.v_preview_main_interval1);
            interval2 = view.findViewById(R.id.v_preview_main_interval2);
            interval3 = view.findViewById(R.id.v_preview_main_interval3);
        }
    }
}
