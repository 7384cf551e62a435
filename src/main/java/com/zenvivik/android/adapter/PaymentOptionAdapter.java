/*
 * Shows a row of VIP payment choices and tracks which one the user has picked. Each choice is a
 * VIPPayInfo with a current price, a struck-through original price and a type label.
 * getItemViewType picks one of three layouts from the character lengths of the two price strings,
 * and every item is sized to a caller-given width with a height derived from it. Tapping an item
 * passes its current price and type to the OnlinePayment activity through setPayInfo, records the
 * position and rebinds all rows, so the checked image and highlight colors move to the tapped
 * item.
 */
package com.zenvivik.android.adapter;

import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.OnlinePayment;
import com.zenvivik.android.bean.VIPPayInfo;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;

public class PaymentOptionAdapter extends RecyclerView.Adapter<PaymentOptionAdapter.PaymentViewHolder> {
    private OnlinePayment activity;
    private List<VIPPayInfo> payInfos;
    /**
     * Selected position. 0 means the first option is drawn as checked before any tap.
     */
    private int selectedIndex = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;

    public PaymentOptionAdapter() {}

    public PaymentOptionAdapter(OnlinePayment activity, List<VIPPayInfo> payInfos, int itemWidth) {
        this.activity = activity;
        this.payInfos = payInfos;
        this.itemWidth = itemWidth;
        // Height is 72 percent of the width, truncated to an int. A width of 300 gives 216, and
        // the bind step adds 120, so items come out 300 by 336.
        itemHeight = (int)(itemWidth * 0.72);
    }

    @Override
    public int getItemCount() {
        return payInfos.size();
    }

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateItem(parent, viewType);
    }
    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        bindPaymentItem(holder, position);
    }


    public PaymentViewHolder inflateItem(ViewGroup parent, int viewType) {
        View view;

        if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_online_payment_1, parent,
                    false);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_online_payment_2, parent,
                    false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_online_payment_3, parent,
                    false);
        }

        PaymentViewHolder viewHolder = new PaymentViewHolder(view);

        return viewHolder;
    }

    public void bindPaymentItem(PaymentViewHolder viewHolder, final int position) {
        try {
            final VIPPayInfo payInfo = payInfos.get(position);

            // The original price and the label beside it are both drawn with a line through them.
            viewHolder.orgPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.orgPriceIcon.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            viewHolder.nowPriceText.setText(payInfo.getNowPrice());
            viewHolder.orgPriceText.setText(payInfo.getOrgPrice());
            viewHolder.typeText.setText(payInfo.getTypestr());
            // The item box and its image view get the same size, so the check or uncheck picture
            // covers the whole item.
            viewHolder.itemLayout.getLayoutParams().width = itemWidth;
            viewHolder.itemLayout.getLayoutParams().height = itemHeight + 120;
            viewHolder.itemLayout.requestLayout();
            viewHolder.iconView.getLayoutParams().width = itemWidth;
            viewHolder.iconView.getLayoutParams().height = itemHeight + 120;
            viewHolder.iconView.requestLayout();

            // The selected item gets pay_check and the newred colors, and every other item gets
            // pay_uncheck and the faded colors. Both branches set everything because holders are
            // reused.
            if (selectedIndex == position) {
                ImageLoader2.loadImage(R.drawable.pay_check,
                        viewHolder.iconView, activity);
                viewHolder.nowPriceText.setTextColor(ContextCompat.getColor(activity, R.color.newred));
                viewHolder.typeText.setTextColor(ContextCompat.getColor(activity, R.color.newred));
                viewHolder.orgPriceText.setTextColor(ContextCompat.getColor(activity, R.color.menu_backgroud));
                viewHolder.orgPriceIcon.setTextColor(ContextCompat.getColor(activity, R.color.menu_backgroud));
            } else {
                ImageLoader2.loadImage(R.drawable.pay_uncheck,
                        viewHolder.iconView, activity);
                viewHolder.nowPriceText.setTextColor(ContextCompat.getColor(activity, R.color.newred90));
                viewHolder.typeText.setTextColor(ContextCompat.getColor(activity, R.color.c8e90));
                viewHolder.orgPriceText.setTextColor(ContextCompat.getColor(activity, R.color.a7a6a690));
                viewHolder.orgPriceIcon.setTextColor(ContextCompat.getColor(activity, R.color.a7a6a690));
            }

            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity is given the price string and type before the rebind, so its
                    // chosen plan matches the item that becomes checked.
                    activity.setPayInfo(payInfo.getNowPrice(), payInfo.getType());
                    selectedIndex = position;
                    notifyDataSetChanged();    //改变之后刷新数据
                }
            });

        } catch (Exception err) {
            err.printStackTrace();
        }
    }



    @Override
    public int getItemViewType(int position) {
        // Layout choice by string length: two characters for both prices gives 1, a two-character
        // current price with a three-character original gives 2, and anything else gives 3. For
        // example, "98" and "198" give 2, while "198" and "298" give 3. inflateItem maps these
        // values to the three payment layouts.
        return payInfos.get(position).getNowPrice().length() == 2 &&
                payInfos.get(position).getOrgPrice().length() == 2 ? 1 :
                (payInfos.get(position).getNowPrice().length() == 2 &&
                        payInfos.get(position).getOrgPrice().length() == 3 ? 2 : 3);
    }

    public static class PaymentViewHolder extends RecyclerView.ViewHolder {
        LinearLayout itemLayout;
        ImageView iconView;
        TextView nowPriceText;
        TextView orgPriceText;
        TextView orgPriceIcon;
        TextView typeText;

        public PaymentViewHolder(View view) {
            super(view);

            itemLayout = (LinearLayout) view.findViewById(R.id.rl_pay_option);
            iconView = (ImageView) view.findViewById(R.id.iv_pay_option);
            nowPriceText = (TextView) view.findViewById(R.id.tv_pay_now);
            orgPriceText = (TextView) view.findViewById(R.id.tv_pay_org);
            orgPriceIcon = (TextView) view.findViewById(R.id.tv_pay_org_icon);
            typeText = (TextView) view.findViewById(R.id.tv_pay_type);
        }
    }
}
