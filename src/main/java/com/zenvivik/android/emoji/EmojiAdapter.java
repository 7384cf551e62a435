package com.zenvivik.android.emoji;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One page of emoji keys. An emoji key shows its character, the delete key its drawable.
 */
public class EmojiAdapter extends BaseAdapter {
    private final Context context;
    private final List<EmojiItem> items;

    public EmojiAdapter(Context context, List<EmojiItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }
        EmojiItem item = items.get(position);
        view.setText(item.getCharacter());
        view.setBackgroundResource(item.getResId());
        return view;
    }
}
