/*
 * Fills a list of account-history rows from maps holding "dateline", "description", "accounttype",
 * "usetype" and "usenum". Each row shows the date and description, plus a signed amount whose sign
 * and color come from accounttype and usetype.
 */
package com.zenvivik.android.adapter;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyMineMore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AccountDetailAdapter extends BaseAdapter{

	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	
	private MyMineMore activity;
	
	/**
	 * Leaves activity null, while getView needs it for inflation and colors, so rows can only be
	 * built with the two-argument constructor.
	 */
	public AccountDetailAdapter() {
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it show after notifyDataSetChanged.
	 */
	public AccountDetailAdapter (MyMineMore activity , List<Map<String ,Object>> items){
		this.activity = activity;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Map<String , Object> map = items.get(position);
		if(convertView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = LayoutInflater.from(activity);
	        convertView = inflater.inflate(R.layout.fragment_account_detail_item, parent, false);
	        holder.dateline = (TextView) convertView.findViewById(R.id.dateline);
	        holder.left = (TextView) convertView.findViewById(R.id.left);
	        holder.right = (TextView) convertView.findViewById(R.id.right);
	        convertView.setTag(holder);
	        
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every map needs all five keys, because each value is read with toString and a missing
		// key throws.
		holder.dateline.setText(map.get("dateline").toString());
		holder.left.setText(map.get("description").toString());
		StringBuffer number = new StringBuffer();
		// accounttype "1" is an outgoing amount, shown grey with "-". Any other value gets "+",
		// colored by usetype.
		if(map.get("accounttype").toString().equals("1")){
			holder.right.setTextColor(ContextCompat.getColor(activity, R.color.replygary));
			number.append("-");
		}else{
			number.append("+");
			if(map.get("usetype").toString().equals("1")){
				holder.right.setTextColor(ContextCompat.getColor(activity, R.color.ffc700));
			}else{
				holder.right.setTextColor(ContextCompat.getColor(activity, R.color.blue2fa3ff));
			}
		}
		// Example: accounttype "0", usetype "1", usenum "50" gives "+50K币" in the ffc700 color.
		// usetype "2" would give "+50钻石" in blue.
		number.append(map.get("usenum").toString())
		.append(map.get("usetype").toString().equals("1") ? "K币" : "钻石");
		holder.right.setText(number);
		
		return convertView;
	}

	private class ViewHolder{
		TextView dateline;
		TextView left;
		TextView right;
	}
	
}
