/*
 * Binds private-letter message maps to a two-layout chat list. "direction" "0" selects the left
 * layout and any other value the right one. Right rows track sending through "issuccess": a
 * spinning icon while pending, a tappable failure icon that resends, and nothing once sent. Image
 * messages keep a JSON "message" whose cover image is shown and whose tap calls back into
 * PrivateLetterActivity. Left rows show either text or, for types "2" and "3", an audit notice
 * parsed from JSON that links to the forum and, if approved, the post. Text in both sides goes
 * through linkify for emoji and URL spans. clickableLinks controls link taps and whether
 * right-side images are drawn as images at all.
 */
package com.zenvivik.android.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Advertisement;
import com.zenvivik.android.activitys.PrivateLetterActivity;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.util.ImageLoader2;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

public class PrivateLetterAdapter extends BaseAdapter {

	private PrivateLetterActivity activity = null;
	private List<Map<String, Object>> messages = null;
	private LayoutInflater inflater = null;
	/**
	 * When false, URLs are styled but tapping them does nothing, and right-side type "1" messages
	 * fall through to the text path.
	 */
	private boolean clickableLinks;
	
	/**
	 * leftType and rightType must stay within 0..getViewTypeCount()-1 so the list can pool
	 * recycled rows by type.
	 */
	private int leftType = 0;
	private int rightType = 1;

	public PrivateLetterAdapter(PrivateLetterActivity activity,List<Map<String, Object>> messages , boolean clickableLinks) {
		this.activity = activity;
		this.messages = messages;
		this.clickableLinks = clickableLinks;
		inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Uses the same direction test as getView, so a recycled convertView always carries the
		// holder class that getView casts it to.
		return messages.get(position).get("direction").toString().equals("0") ? leftType : rightType;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> message = messages.get(position);
		// Any direction other than "0", including missing values that stringify differently,
		// selects the right layout.
		if(!message.get("direction").toString().equals("0")){
			RightViewHolder holder = null;
			if (convertView == null) {
				holder = new RightViewHolder();
				convertView = inflater.inflate(
						R.layout.activity_private_letter_right_item, null);
				holder.picture = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_status);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
				holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
				holder.userAvatar = (ImageView) convertView.findViewById(R.id.iv_user_image);
				holder.foggyImage = (ImageView)convertView.findViewById(R.id.iv_img_foggy);
				holder.foggyLayout = (LinearLayout)convertView.findViewById(R.id.ll_img_foggy);
				holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.rl_img);
				convertView.setTag(holder);
			}else{
				holder = (RightViewHolder) convertView.getTag();
			}
			
			// Rows are recycled, so listeners from a previous failed message are cleared before
			// the status branches decide whether to add new ones.
			holder.statusIcon.setOnClickListener(null);
			holder.contentText.setOnClickListener(null);
			// issuccess "0" is pending, "2" is failed, and any other value is treated as sent.
			if(message.containsKey("issuccess")){
				if(message.get("issuccess").toString().equals("0")){
					holder.statusIcon.setVisibility(View.VISIBLE);
					ImageLoader2.loadImage(R.drawable.private_letter_jzt, holder.statusIcon, activity);
					holder.statusIcon.startAnimation(activity.createRotateAnimation());	
					// For a pending image, the overlay image is shown without its surrounding
					// layout. A failed image shows both, and a sent one hides both.
					if(message.containsKey("type") && message.get("type").toString().equals("1")){
						holder.foggyLayout.setVisibility(View.GONE);
						holder.foggyImage.setVisibility(View.VISIBLE);
					}
					
				}else if(message.get("issuccess").toString().equals("2")){
					holder.statusIcon.setVisibility(View.VISIBLE);
					if(message.containsKey("type") && message.get("type").toString().equals("1")){
						holder.foggyLayout.setVisibility(View.VISIBLE);
						holder.foggyImage.setVisibility(View.VISIBLE);
					}
					holder.statusIcon.clearAnimation();
					ImageLoader2.loadImage(R.drawable.private_letter_sbt, holder.statusIcon, activity);
					OnClickListener listener = new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Marks the row as pending before resending, so the next bind shows
							// the spinner. position is the one captured when this row was bound.
							activity.setMessageStatus("0", position ,false);
							activity.resendMessage(position);
						}
					};
					holder.statusIcon.setOnClickListener(listener);
					holder.contentText.setOnClickListener(listener);
				}else {
					holder.statusIcon.clearAnimation();
					// INVISIBLE rather than GONE keeps the icon's space, so bubble width does not
					// jump when the status clears.
					holder.statusIcon.setVisibility(View.INVISIBLE);
					if(message.containsKey("type") && message.get("type").toString().equals("1")){
						holder.foggyLayout.setVisibility(View.GONE);
						holder.foggyImage.setVisibility(View.GONE);
					}
				}
			}else{
				holder.statusIcon.clearAnimation();
				holder.statusIcon.setVisibility(View.INVISIBLE);
			}
			holder.timeText.setText(message.get("dateline").toString());
			ImageLoader2.loadImage(message.get("avatar").toString(), holder.userAvatar, activity);
			

			// Only reached with clickableLinks. With it off, an image message's JSON is drawn as
			// text by linkify.
			if(clickableLinks && message.containsKey("type") && message.get("type").toString().equals("1")){
				holder.picture.setVisibility(View.VISIBLE);
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.contentText.setVisibility(View.GONE);
				try {
					// "message" must be JSON with "coverimg" and "img". A parse failure is only
					// logged, and the row stays in image mode.
					final JSONObject json = new JSONObject(message.get("message").toString());
					ImageLoader2.loadImage(json.getString("coverimg"), holder.picture, activity);
					holder.imageLayout.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								// A failed image (issuccess "2") is uploaded again from "img" and
								// a pending one ("0") ignores the tap; sent or untracked images
								// pass "img" to showMatrixImage.
								if(message.containsKey("issuccess") && !message.get("issuccess").toString().equals("1")){ //不是成功状态
									if(message.get("issuccess").toString().equals("2")){
										// Image resends pass true here, whereas the text resends
										// in this class pass false. They upload the local "img"
										// URI again.
										activity.setMessageStatus("0", position ,true);
										activity.uploadImage(Uri.parse(json.getString("img")));
									}
								}else{
									activity.showMatrixImage(json.getString("img")); //直接访问原图url
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// Sets the text before toggling visibility. This path also runs for type "1"
				// messages when clickableLinks is false.
				linkify(message, holder.contentText, position);
				holder.picture.setVisibility(View.GONE);
				holder.imageLayout.setVisibility(View.GONE);
				holder.contentText.setVisibility(View.VISIBLE);
			}
		}else{
			LeftViewHolder holder = null;
			if (convertView == null) {
				holder = new LeftViewHolder();
				convertView = inflater.inflate(
						R.layout.activity_private_letter_left_item, null);
				holder.noticeLayout = (LinearLayout) convertView.findViewById(R.id.ll_notice);
				holder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
				holder.resultText = (TextView) convertView.findViewById(R.id.tv_result);
				holder.forumText = (TextView) convertView.findViewById(R.id.tv_forumname);
				holder.subjectText = (TextView) convertView.findViewById(R.id.tv_subject);
				holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
				holder.userAvatar = (ImageView) convertView.findViewById(R.id.iv_user_image);
				convertView.setTag(holder);
			}else{
				holder = (LeftViewHolder) convertView.getTag();
			}
			
			// Types "2" and "3" are audit notices. Their "message" JSON must hold "forumname",
			// "subject", "fid" and "objectid".
			if(message.get("type").toString().equals("2") || message.get("type").toString().equals("3")){
				holder.contentText.setVisibility(View.GONE);
				holder.noticeLayout.setVisibility(View.VISIBLE);
				
				try {
					final JSONObject object = new JSONObject(message.get("message").toString());
					holder.forumText.setText(object.getString("forumname"));
					holder.subjectText.setText(object.getString("subject"));
					if(message.get("type").toString().equals("3")){   //审核不通过
						holder.resultText.setTextColor(ContextCompat.getColor(activity, R.color.newred));
						holder.resultText.setText(activity.getString(R.string.audit_failed));
						// setClickable(false) stops taps without removing the listener. A recycled
						// type "2" row turns taps back on, because setOnClickListener makes the
						// view clickable again.
						holder.subjectText.setClickable(false);
					}else{															//审核通过 可以跳转至该帖子
						holder.resultText.setTextColor(ContextCompat.getColor(activity, R.color.newblue));
						holder.resultText.setText(activity.getString(R.string.examination_passed));
						holder.subjectText.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									// Opens the approved post from the notice's fid and objectid.
									// A missing key is caught and logged, so the tap does nothing.
									ActivityNavigator.openPostDetail(activity, object.getInt("fid"),object.getInt("objectid"),false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
					
					holder.forumText.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								// Both approved and rejected notices link the forum name to its
								// forum page.
								ActivityNavigator.openForumDetail(activity, object.getInt("fid"));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else if(message.get("type").toString().equals("0")){
				holder.contentText.setVisibility(View.VISIBLE);
				holder.noticeLayout.setVisibility(View.GONE);
				linkify(message, holder.contentText, position);
			}
			holder.timeText.setText(message.get("dateline").toString());
			ImageLoader2.loadImage(message.get("avatar").toString(), holder.userAvatar,activity);
		}
		return convertView;
	}

	/**
	 * Parses emoji at size 16 aligned to the bottom, then scans the resulting text with
	 * Patterns.WEB_URL. The matcher runs over the same characters as the builder, so match offsets
	 * map directly. A match spanning 3..10 gets its span on 3..10 of content.
	 */
	private void linkify(final Map<String, Object> message, TextView textView, final int position) {
		SpannableString ss = EmojiParser.getInstance().parse(activity,message.get("message").toString().trim(), 16, DynamicDrawableSpan.ALIGN_BOTTOM);
		SpannableStringBuilder content = new SpannableStringBuilder(ss);
		Matcher matcher = Patterns.WEB_URL.matcher(ss);
		if(clickableLinks){
		    while ( matcher.find() ) {
		    	final String link = matcher.group();
		    	
		    	ClickableSpan clickableSpan = new ClickableSpan() {
		    		
					@Override
					public void onClick(View widget) {
						// Same status rule as image taps: pending messages ignore the tap, failed
						// ones resend, and sent or untracked ones open the link in Advertisement.
						if(message.containsKey("issuccess") && !message.get("issuccess").toString().equals("1")){ //不是成功状态
							if(message.get("issuccess").toString().equals("2")){
								activity.setMessageStatus("0", position ,false);
								activity.resendMessage(position);
							}
						}else{
							Intent intent = new Intent(activity,
			                         Advertisement.class);
							intent.putExtra("url", link);
							activity.startActivity(intent);
							activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						}
					}
		    		
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
						ds.setColor(ContextCompat.getColor(activity, R.color.linkblue));
						// TextPaint sizes are in pixels, so the 12dp link size is converted with
						// dpToPx. Link text may therefore differ in size from the surrounding
						// text.
						ds.setTextSize(ActivityNavigator.dpToPx(activity, 12.0F));
					}
				};
				
				content.setSpan(clickableSpan, matcher.start(),matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    }
		}else{
			// With links disabled, URLs still get spans with the same size and no underline, but
			// in a different color, and their onClick does nothing.
			while ( matcher.find() ) {
		    	ClickableSpan clickableSpan = new ClickableSpan() {
		    		
					@Override
					public void onClick(View widget) {
						
					}
		    		
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setUnderlineText(false);
						ds.setColor(ContextCompat.getColor(activity, R.color.new3black));
						ds.setTextSize(ActivityNavigator.dpToPx(activity, 12.0F));
					}
				};
				content.setSpan(clickableSpan, matcher.start(),matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    }
		}
		
		
	    // ClickableSpan only gets taps when the TextView uses LinkMovementMethod. It is set in
	    // both modes, so disabled links also consume taps.
	    textView.setMovementMethod(LinkMovementMethod.getInstance());
	    textView.setText( content );
	}
	
	/**
	 * Holds the views of a left row, covering both the text layout and the audit-notice layout.
	 */
	private class LeftViewHolder {
		private ImageView userAvatar;
		private TextView timeText;
		private TextView contentText;
		private LinearLayout noticeLayout;
		private TextView resultText;
		private TextView forumText;
		private TextView subjectText;
	}
	
	/**
	 * Holds the views of a right row, including the send-status icon and the image overlay views.
	 */
	private class RightViewHolder {
		private ImageView userAvatar;
		private ImageView picture;
		private ImageView statusIcon;
		private TextView timeText;
		private TextView contentText;
		private ImageView foggyImage;
		private LinearLayout foggyLayout;
		private RelativeLayout imageLayout;
	}

}
