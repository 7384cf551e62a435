/*
 * Renders a mixed team feed in a ListView, where each item is a string-keyed map whose "feedtype"
 * picks one of eight view types, with type 8 as a blank fallback. getView inflates one layout per
 * type and caches its child views in a holder kept as the view's tag. It parses the item's JSON
 * string field ("threadinfo", "topicinfo", "messageinfo" and so on) and binds text, images and
 * click listeners. Most clicks write keys into teamBase.requestParams and then add a fragment, so
 * the parameters are always in place before the fragment is added. The items list is shared with
 * the caller and is changed in two places: when an unread message is bound, and in the main-thread
 * callback after a thread is deleted.
 */
package com.zenvivik.android.adapter;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Advertisement;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.team.fragment.MarketingClassFragment;
import com.zenvivik.android.team.fragment.MessageDetailFragment;
import com.zenvivik.android.team.fragment.TeamHomeFragment;
import com.zenvivik.android.team.fragment.TeamMemorabiliaFragment;
import com.zenvivik.android.team.fragment.TeamReadStatusFragment;
import com.zenvivik.android.team.fragment.TopicDetailFragment;
import com.zenvivik.android.team.fragment.TopicEditFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.ninegridlayout.NineGridTeamLayout;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamHomeAdapter extends BaseAdapter {

	/**
	 * Backing list for the adapter. The main constructor replaces it with the caller's list by
	 * reference, so every insertion and removal made here is seen by the caller too.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	private TeamBase teamBase;
	/**
	 * Used only to call checkCanAdd before the topic editor is opened from a class item.
	 */
	private TeamHomeFragment permissionChecker;
	/**
	 * Set once at construction. It decides whether the manager row, forward counts and read counts
	 * are shown, and whether subjects get a fixed height.
	 */
	private boolean isMyTeam;
	/**
	 * Height in pixels given to the spacer of each extra thread row after the first.
	 */
	private int spacing;
	private int imageWidth;
	/**
	 * Replaced on every showDeleteDialog call. It is public and held in a field so the Rx observer
	 * can dismiss it once the delete result comes back.
	 */
	public MessageDialog confirmDialog;

	/**
	 * Leaves teamBase and permissionChecker null and items empty, so getCount reports zero.
	 */
	public TeamHomeAdapter() {
		super();
	}

	public TeamHomeAdapter(TeamBase teamBase, List<Map<String, Object>> items,
			TeamHomeFragment permissionChecker) {
		this.teamBase = teamBase;
		this.items = items;
		this.permissionChecker = permissionChecker;
		// requestParams must hold "ismyteam". Calling equals on a missing value throws
		// NullPointerException here. Any value other than "1" counts as not my team.
		isMyTeam = teamBase.requestParams.get("ismyteam").equals("1");
		spacing = ActivityNavigator.dpToPx(teamBase,2f);
		// Worked example: if 51dp converts to 153px on a 1080px screen, the result is (1080 - 153)
		// / 3 = 309. Integer division drops the remainder.
		imageWidth = ((teamBase.getScreenWidth() - ActivityNavigator.dpToPx(teamBase,51f)) / 3);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever an item before this one is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ThreadHolder threadHolder;
		final TopicHolder topicHolder;
		final MessageHolder messageHolder;
		final ClassHolder classHolder;
		final RecordHolder recordHolder;
		final RankHolder rankHolder;
		final AdvHolder advHolder;
		// Fetched before branching and declared final so that the click listeners created below
		// can capture it.
		final Map<String, Object> map = items.get(position);
		
		// Each branch checks getItemViewType again. ListView passes back only a convertView of the
		// same type, so the cast of its tag to this branch's holder matches.
		if(getItemViewType(position)==0){
			if (convertView == null) {
				threadHolder = new ThreadHolder();
				convertView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item1, null);
				threadHolder.userName = (TextView) convertView.findViewById(R.id.username);
				threadHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				threadHolder.typeStr = (TextView) convertView.findViewById(R.id.typestr);
				threadHolder.dateline = (TextView) convertView.findViewById(R.id.dateline);
				threadHolder.subject = (TextView) convertView.findViewById(R.id.subject);
				threadHolder.image = (ImageView) convertView.findViewById(R.id.imgsrc);
				threadHolder.userNum = (TextView) convertView.findViewById(R.id.usernum);
				threadHolder.replyNum = (TextView) convertView.findViewById(R.id.replynum);
				threadHolder.deleteButton = (TextView) convertView.findViewById(R.id.del);
				threadHolder.description = (TextView) convertView.findViewById(R.id.description);
				threadHolder.showAllButton = (TextView) convertView.findViewById(R.id.showall);
				threadHolder.moreLayout = (LinearLayout) convertView.findViewById(R.id.more);
				threadHolder.managerLayout = (LinearLayout) convertView.findViewById(R.id.manager);
				threadHolder.divider = (LinearLayout)convertView.findViewById(R.id.interval);
				threadHolder.clickArea = (LinearLayout)convertView.findViewById(R.id.click);
				// Storing the holder as the tag lets a recycled row skip the findViewById lookups.
				convertView.setTag(threadHolder);
			} else {
				threadHolder = (ThreadHolder) convertView.getTag();
			}
			bindHeader(map,threadHolder.userName,threadHolder.typeStr,threadHolder.dateline,threadHolder.avatar);
			
			// The count is compared as a string. Any value other than exactly "0" is shown as is.
			if (!map.get("replynum").toString().equals("0")) {
				threadHolder.replyNum.setText(map.get("replynum").toString());
				threadHolder.replyNum.setVisibility(View.VISIBLE);
			} else {
				threadHolder.replyNum.setVisibility(View.GONE);
			}
			
			try {
				// "threadinfo" is a JSON array string. Element 0 binds into the fixed views, and
				// each later element is inflated as an extra row inside moreLayout.
				final JSONArray threadInfo = new JSONArray(map.get("threadinfo").toString());
				// A recycled view still holds the extra rows of the item it showed before. Without
				// this call, rows from earlier items would pile up.
				threadHolder.moreLayout.removeAllViews();
				// Despite its name, this 48dp value is used below as the fixed subject height for
				// teams that are not the user's own.
				int marginBottom = ActivityNavigator.dpToPx(teamBase,48f);
				for (int i = 0; i < threadInfo.length(); i++) {
					if (i == 0) {
						if(!isMyTeam){
							// Outside the user's own team, the subject is forced to 48dp with no
							// padding.
							threadHolder.subject.getLayoutParams().height = marginBottom;
							threadHolder.subject.setPadding(0, 0, 0, 0);
						}
						bindSubject(threadHolder.subject,threadHolder.image,threadInfo.getJSONObject(i));
						bindForward(position,threadHolder.userNum,threadHolder.deleteButton,threadHolder.managerLayout,threadInfo.getJSONObject(i));
					} else {
						View moreView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item1_more, null);
						View spacing = moreView.findViewById(R.id.spacing);
						TextView subject = (TextView) moreView.findViewById(R.id.subject);
						ImageView image = (ImageView) moreView.findViewById(R.id.imgsrc);
						LinearLayout click = (LinearLayout) moreView.findViewById(R.id.click);
						LinearLayout manager = (LinearLayout) moreView.findViewById(R.id.manager);
						TextView userNum = (TextView) moreView.findViewById(R.id.usernum);
						TextView deleteButton = (TextView) moreView.findViewById(R.id.del);
						if(!isMyTeam){
							subject.getLayoutParams().height = marginBottom;
							subject.setPadding(0, 0, 0, 0);
						}
						// The local View named spacing hides the field here, which is why the
						// field is reached through this.spacing.
						spacing.getLayoutParams().height = this.spacing;
						spacing.requestLayout();
						bindSubject(subject, image, threadInfo.getJSONObject(i));
						bindForward(position, userNum, deleteButton, manager, threadInfo.getJSONObject(i));
						threadHolder.moreLayout.addView(moreView);
						threadHolder.moreLayout.setVisibility(View.VISIBLE);
						// A copy of the loop index, so the anonymous listener captures the value
						// for this row rather than the changing loop variable.
						final int finalIndex = i;
						click.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									ActivityNavigator.openPostDetail(teamBase,Integer.parseInt(threadInfo.getJSONObject(finalIndex).get("fid").toString()),
											Integer.parseInt(threadInfo.getJSONObject(finalIndex).get("tid").toString()),false);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
				}
			} catch (Exception e) {
				// A failure on any element stops the loop. Rows bound before it stay as they are,
				// and the description, divider and click area below are still bound.
				e.printStackTrace();
			}
			// The description is bound after the thread rows, so it shows below them regardless of
			// whether parsing succeeded.
			bindDescription(position,map,threadHolder.description,threadHolder.showAllButton);
			
            // Only the last item in the list hides its divider. The check is repeated on every
            // bind because recycled views carry the old visibility.
            if(items.size() - 1 == position){
            	threadHolder.divider.setVisibility(View.GONE);
            }else{
            	threadHolder.divider.setVisibility(View.VISIBLE);
            }
            threadHolder.clickArea.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The whole feed item's objectid and objecttype identify what
					// MessageDetailFragment is opened for.
					teamBase.requestParams.put("objectid", map.get("objectid").toString());
					teamBase.requestParams.put("objecttype", map.get("objecttype").toString());
					teamBase.addFragment(new MessageDetailFragment());
				}
			});
		}else if(getItemViewType(position)==1){
			if (convertView == null) {
				topicHolder = new TopicHolder();
				convertView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item2, null);
				topicHolder.userName = (TextView) convertView.findViewById(R.id.username);
				topicHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				topicHolder.typeStr = (TextView) convertView.findViewById(R.id.typestr);
				topicHolder.dateline = (TextView) convertView.findViewById(R.id.dateline);
				topicHolder.subject = (TextView) convertView.findViewById(R.id.subject);
				topicHolder.userNum = (TextView) convertView.findViewById(R.id.usernum);
				topicHolder.divider = (LinearLayout)convertView.findViewById(R.id.interval);
				topicHolder.clickArea = (LinearLayout)convertView.findViewById(R.id.click);
				convertView.setTag(topicHolder);
			} else {
				topicHolder = (TopicHolder) convertView.getTag();
			}
			
			try {
				// Unlike the other branches, bindHeader sits inside the try here, so a missing
				// header key is logged instead of thrown.
				bindHeader(map,topicHolder.userName,topicHolder.typeStr,topicHolder.dateline,topicHolder.avatar);
				final JSONObject topicInfo = new JSONObject(map.get("topicinfo").toString());
				topicHolder.subject.setText(topicInfo.get("subject").toString());
				// Worked example: with usernum 5 the text reads "5人参与问答>>". With usernum 0 or
				// less, only the suffix is shown.
				if(topicInfo.getInt("usernum")>0){
					topicHolder.userNum.setText(new StringBuilder(topicInfo.get("usernum").toString()).append("人参与问答>>"));
				}else{
					topicHolder.userNum.setText("参与问答>>");
				}
				
				if(items.size() - 1 == position){
	            	topicHolder.divider.setVisibility(View.GONE);
	            }else{
	            	topicHolder.divider.setVisibility(View.VISIBLE);
	            }
				
	            topicHolder.clickArea.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							// topicid is read from the captured topicInfo when the click happens,
							// not when the row is bound.
							teamBase.requestParams.put("topicid", topicInfo.getString("topicid"));
							teamBase.addFragment(new TopicDetailFragment());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(getItemViewType(position)==2){
			if (convertView == null) {
				messageHolder = new MessageHolder();
				convertView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item3, null);
				messageHolder.userName = (TextView) convertView.findViewById(R.id.username);
				messageHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				messageHolder.typeStr = (TextView) convertView.findViewById(R.id.typestr);
				messageHolder.dateline = (TextView) convertView.findViewById(R.id.dateline);
				messageHolder.content = (TextView) convertView.findViewById(R.id.content);
				messageHolder.moreButton = (TextView) convertView.findViewById(R.id.more);
				messageHolder.noReadNum = (TextView) convertView.findViewById(R.id.noreadnum);
				messageHolder.replyNum = (TextView) convertView.findViewById(R.id.replynum);
				messageHolder.divider = (LinearLayout)convertView.findViewById(R.id.interval);
				messageHolder.clickArea = (LinearLayout)convertView.findViewById(R.id.click);
				convertView.setTag(messageHolder);
			} else {
				messageHolder = (MessageHolder) convertView.getTag();
			}
			bindHeader(map,messageHolder.userName,messageHolder.typeStr,messageHolder.dateline,messageHolder.avatar);
			
			try {
				// Within this try block, any failure stops the rest of the message binding,
				// including the divider and click listener.
				final JSONObject messageInfo = new JSONObject(map.get("messageinfo").toString());
				messageHolder.content.setText(messageInfo.get("content").toString());
				
				if (!messageInfo.get("replynum").toString().equals("0")) {
					messageHolder.replyNum.setText(messageInfo.get("replynum").toString());
					messageHolder.replyNum.setVisibility(View.VISIBLE);
				}else{
					messageHolder.replyNum.setVisibility(View.GONE);
				}
				
				if(messageInfo.getInt("isread")==0){
					messageInfo.put("isread", 1);
					// mark the message as read in the background
					final rx.Scheduler.Worker worker = rx.schedulers.Schedulers.io().createWorker();
					worker.schedule(new rx.functions.Action0(){

						@Override
						public void call() {
							try {
								new ApiClient(teamBase).readMessage(messageInfo.getString("messageid"));
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								worker.unsubscribe();
							}
						}});
					if(isMyTeam){
						// Local count adjustment for the user's own team. Worked example:
						// noreadnum 3 and readnum 7 become 2 and 8.
						messageInfo.put("noreadnum", messageInfo.getInt("noreadnum")-1);
						messageInfo.put("readnum", messageInfo.getInt("readnum")+1);
					}
					// Removing the same map and putting it back at the same index leaves the list
					// order unchanged. The real change is that "messageinfo" now holds the updated
					// JSONObject instead of the original string.
					items.remove(position);
					map.put("messageinfo", messageInfo);
					items.add(position, map);
				}
				
				if(isMyTeam){
					// When no one is left unread, a fixed "all read" label is shown. Otherwise the
					// read count is shown with a suffix.
					if (messageInfo.get("noreadnum").toString().equals("0")) {
						messageHolder.noReadNum.setText("全部已读");
					}else{
						messageHolder.noReadNum.setText(new StringBuffer(messageInfo.get("readnum").toString()).append("人已读"));
					}
					messageHolder.noReadNum.setVisibility(View.VISIBLE);
					messageHolder.noReadNum.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try {
								teamBase.requestParams.put("messageid", messageInfo.getString("messageid"));
								// noreadnum is passed as the string form of the value already
								// adjusted above.
								teamBase.requestParams.put("noreadnum", messageInfo.getString("noreadnum"));
								teamBase.addFragment(new TeamReadStatusFragment());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}else{
					messageHolder.noReadNum.setVisibility(View.GONE);
				}
				
				if(items.size() - 1 == position){
	            	messageHolder.divider.setVisibility(View.GONE);
	            }else{
	            	messageHolder.divider.setVisibility(View.VISIBLE);
	            }
				
	            messageHolder.clickArea.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							teamBase.requestParams.put("messageid", messageInfo.getString("messageid"));
							teamBase.addFragment(new MessageDetailFragment());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(getItemViewType(position)==3 || getItemViewType(position)==6){
			if (convertView == null) {
				classHolder = new ClassHolder();
				convertView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item4, null);
				classHolder.userName = (TextView) convertView.findViewById(R.id.username);
				classHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				classHolder.videoPlayer = (JCVideoPlayerStandard) convertView.findViewById(R.id.jcplayer);
				classHolder.imageSrc = (ImageView) convertView.findViewById(R.id.imgsrc);
				classHolder.typeStr = (TextView) convertView.findViewById(R.id.typestr);
				classHolder.subject = (TextView) convertView.findViewById(R.id.subject);
				classHolder.dateline = (TextView) convertView.findViewById(R.id.dateline);
				classHolder.divider = (LinearLayout)convertView.findViewById(R.id.interval);
				classHolder.clickArea = (LinearLayout)convertView.findViewById(R.id.click);
				classHolder.newClassLayout = (RelativeLayout)convertView.findViewById(R.id.new_class);
				classHolder.oldClassLayout = (RelativeLayout)convertView.findViewById(R.id.old_class);
				classHolder.oldClassIcon = (ImageView) convertView.findViewById(R.id.iv_old_class);
				classHolder.oldClassText = (TextView) convertView.findViewById(R.id.tv_old_class);
				classHolder.topicList = (LinearLayout)convertView.findViewById(R.id.topic_list);
				classHolder.classType = (TextView)convertView.findViewById(R.id.classtype);
				classHolder.addTopicButton = (TextView)convertView.findViewById(R.id.add_topic);
				classHolder.topicText = (TextView)convertView.findViewById(R.id.topic);
				classHolder.moreButton = (TextView)convertView.findViewById(R.id.more);
				convertView.setTag(classHolder);
			} else {
				classHolder = (ClassHolder) convertView.getTag();
			}
			bindHeader(map,classHolder.userName,classHolder.typeStr,classHolder.dateline,classHolder.avatar);
			
			try {
				final JSONObject classInfo = new JSONObject(map.get("classinfo").toString());
				Drawable touristDrawable;
				// This is the end index of the badge span. The span covers characters 0 and 1 of
				// the three leading spaces, the image replaces them, and the third space separates
				// the badge from the title.
				int marginLeft = 2;//距离左边2个字间距
				if(getItemViewType(position)==6){//旧课程
					touristDrawable = teamBase.getResources().getDrawable(R.drawable.team_home_item_old_class);
		            // Badge for type 6 is 45x18dp. The type 3 badge below is 36x18dp. Bounds must
		            // be set or ImageSpan draws nothing sized.
		            touristDrawable.setBounds(0,0,ActivityNavigator.dpToPx(teamBase, 45f) ,ActivityNavigator.dpToPx(teamBase,18f));
				}else{//新课程
		            touristDrawable = teamBase.getResources().getDrawable(R.drawable.team_home_item_new_class);
		            touristDrawable.setBounds(0,0,ActivityNavigator.dpToPx(teamBase, 36f) ,ActivityNavigator.dpToPx(teamBase,18f));
				}
				// Worked example: a title of " Intro " becomes "   Intro", and the span [0,2) puts
				// the badge over the first two spaces.
				SpannableString string = new SpannableString("   "+classInfo.getString("title").trim());
	            ImageSpan span = new ImageSpan(touristDrawable,ImageSpan.ALIGN_BOTTOM);
	            string.setSpan(span, 0, marginLeft, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	            
	            // This choice depends on "istop", not on the view type. Any value other than "1"
	            // uses the compact layout with a cover icon.
	            if(!map.get("istop").toString().equals("1")){//旧课程
	            	classHolder.oldClassText.setText(string);
					ImageLoader2.loadImage(classInfo.getString("coverimg"),classHolder.oldClassIcon,teamBase);
					classHolder.videoPlayer.setVisibility(View.GONE);
					classHolder.newClassLayout.setVisibility(View.GONE);
					classHolder.oldClassLayout.setVisibility(View.VISIBLE);
	            }else{//新课程
	            	classHolder.subject.setText(string);
	            	// The media height is 0.56 of the screen width. Worked example: a 1080px width
	            	// gives (int) 604.8 = 604.
	            	classHolder.videoPlayer.getLayoutParams().height=(int)(teamBase.getScreenWidth()*0.56);
	            	classHolder.imageSrc.getLayoutParams().height=(int)(teamBase.getScreenWidth()*0.56);

					// playtype 1 sets up the video player from "realurl" with the cover as its
					// thumbnail. Any other value shows only the static cover image.
					if (classInfo.getInt("playtype") == 1) {
						classHolder.videoPlayer.setUp(classInfo.getString("realurl"), 1, "");
						ImageLoader2.loadImage(classInfo.getString("coverimg"),classHolder.videoPlayer.thumbImageView,teamBase);
						classHolder.videoPlayer.setVisibility(View.VISIBLE);
						classHolder.imageSrc.setVisibility(View.GONE);
					}else{
						ImageLoader2.loadImage(classInfo.getString("coverimg"),classHolder.imageSrc,teamBase);
						classHolder.videoPlayer.setVisibility(View.GONE);
						classHolder.imageSrc.setVisibility(View.VISIBLE);
					}
					classHolder.newClassLayout.setVisibility(View.VISIBLE);
					classHolder.oldClassLayout.setVisibility(View.GONE);
					classHolder.classType.setVisibility(View.GONE);
	            }
				
				// Read again outside the if/else so that one final value is available to the
				// shared listener.
				final int playType = classInfo.getInt("playtype");
				// One listener serves three views and acts based on the clicked view's id.
				View.OnClickListener listener = new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						try {
							switch (view.getId()) {
							case R.id.click:
								// playtype 1 opens the class fragment. Other values launch the
								// Advertisement activity with the class "url" extra and a slide-in
								// transition.
								if(playType==1){
									teamBase.requestParams.put("classid", classInfo.getString("classid"));
									teamBase.addFragment(new MarketingClassFragment());
								}else{
									Intent intent=new Intent(teamBase, Advertisement.class);
									intent.putExtra("url", classInfo.getString("url"));
									teamBase.startActivity(intent);
									teamBase.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								}
								break;
							case R.id.add_topic:
								// If the permission check fails, no parameters are written and no
								// fragment is added.
								if(!permissionChecker.checkCanAdd("提问"))
									break;
								teamBase.requestParams.put("classid", classInfo.getString("classid"));
								teamBase.requestParams.put("isMarketingClass", "1");
								teamBase.addFragment(new TopicEditFragment());
								break;
							case R.id.more:
								teamBase.requestParams.put("classid", classInfo.getString("classid"));
								teamBase.addFragment(new MarketingClassFragment());
								break;
							default:
								break;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				classHolder.clickArea.setOnClickListener(listener);
				classHolder.addTopicButton.setOnClickListener(listener);
				classHolder.moreButton.setOnClickListener(listener);
				// The empty check compares the raw string with "[]". Any other text is parsed as
				// an array. An array of length 0 reaching the else branch shows an empty list with
				// its header visible.
				if(classInfo.getString("topiclist").equals("[]")){
					classHolder.topicList.setVisibility(View.GONE);
					classHolder.topicText.setVisibility(View.GONE);
					classHolder.moreButton.setVisibility(View.GONE);
				}else{
					JSONArray topicList = new JSONArray(classInfo.getString("topiclist"));
					// Clearing first prevents topic rows from a recycled item from piling up.
					classHolder.topicList.removeAllViews();
					for (int i = 0; i < topicList.length(); i++) {
						// Only the first three topics are rendered. Worked example: 5 topics give
						// 3 rows, and because 5 > 3 the more button becomes visible.
						if(i<3){//默认展示前三条数据
							View moreView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item4_item, null);
							TextView textView = (TextView) moreView.findViewById(R.id.subject);
							textView.setText(topicList.getJSONObject(i).getString("title"));
							final String topicId = topicList.getJSONObject(i).getString("topicid");
							textView.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									teamBase.requestParams.put("topicid", topicId);
									teamBase.addFragment(new TopicDetailFragment());
								}
							});
							classHolder.topicList.addView(moreView);
						}
					}
					classHolder.topicList.setVisibility(View.VISIBLE);
					classHolder.topicText.setVisibility(View.VISIBLE);
					if(topicList.length()>3){
						classHolder.moreButton.setVisibility(View.VISIBLE);
					}else{
						classHolder.moreButton.setVisibility(View.GONE);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// This sits outside the try, so the divider is updated even when class JSON parsing
			// fails.
			if(items.size() - 1 == position){
            	classHolder.divider.setVisibility(View.GONE);
            }else{
            	classHolder.divider.setVisibility(View.VISIBLE);
            }
		}else if(getItemViewType(position)==4){
			if (convertView == null) {
				recordHolder = new RecordHolder();
				convertView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item5, null);
				recordHolder.userName = (TextView) convertView.findViewById(R.id.username);
				recordHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				recordHolder.replyImage = (ImageView) convertView.findViewById(R.id.replyimg);
				recordHolder.replyNum = (TextView) convertView.findViewById(R.id.replynum);
				recordHolder.nineGridImages = (NineGridTeamLayout) convertView.findViewById(R.id.nineimg);
				recordHolder.typeStr = (TextView) convertView.findViewById(R.id.typestr);
				recordHolder.message = (TextView) convertView.findViewById(R.id.message);
				recordHolder.dateline = (TextView) convertView.findViewById(R.id.dateline);
				recordHolder.showAllButton = (TextView)convertView.findViewById(R.id.showall);
				recordHolder.divider = (LinearLayout)convertView.findViewById(R.id.interval2);
				recordHolder.clickArea = (LinearLayout)convertView.findViewById(R.id.click);
				convertView.setTag(recordHolder);
			} else {
				recordHolder = (RecordHolder) convertView.getTag();
			}
			// Set on every bind, since a recycled view may have been created before this call
			// happened.
			recordHolder.nineGridImages.setTeamBase(teamBase);
			
			bindHeader(map,recordHolder.userName,recordHolder.typeStr,recordHolder.dateline,recordHolder.avatar);
			
			try {
				final JSONObject recordInfo = new JSONObject(map.get("recordinfo").toString());
				if (!recordInfo.getString("message").equals("")) {
					recordHolder.message.setVisibility(View.VISIBLE);
					recordHolder.message.setText(recordInfo.getString("message"));
				} else {
					recordHolder.message.setVisibility(View.GONE);
				}
				if (!recordInfo.get("replynum").toString().equals("0")) {
					recordHolder.replyNum.setText(recordInfo.get("replynum").toString());
					recordHolder.replyNum.setVisibility(View.VISIBLE);
				} else {
					recordHolder.replyNum.setVisibility(View.GONE);
				}
				// Show-all is switched off before the URL list is passed in.
				recordHolder.nineGridImages.setIsShowAll(false);
				// The "imglist" JSON array is converted to a list through JsonUtils before it
				// reaches the grid.
				recordHolder.nineGridImages.setUrlList(JsonUtils.jsonArrayToList(teamBase, recordInfo.getJSONArray("imglist")));
				View.OnClickListener listener = new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.showall:
							// The show-all link opens the memorabilia fragment with gettimetype
							// "0". A tap on the row body opens the item's message detail.
							teamBase.requestParams.put("gettimetype", "0");
							teamBase.addFragment(new TeamMemorabiliaFragment());
							break;
						case R.id.click:
							teamBase.requestParams.put("objectid", map.get("objectid").toString());
							teamBase.requestParams.put("objecttype", map.get("objecttype").toString());
							teamBase.addFragment(new MessageDetailFragment());
							break;
						}
					}
				};
				recordHolder.showAllButton.setOnClickListener(listener);
				recordHolder.clickArea.setOnClickListener(listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Outside the try, as in the class branch, so the divider is updated even when parsing
			// fails.
			if(items.size() - 1 == position){
				recordHolder.divider.setVisibility(View.GONE);
            }else{
            	recordHolder.divider.setVisibility(View.VISIBLE);
			}
		}else if(getItemViewType(position)==5){
			if (convertView == null) {
				rankHolder = new RankHolder();
				convertView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item6, null);
				rankHolder.userName = (TextView) convertView.findViewById(R.id.username);
				rankHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				rankHolder.replyNum = (TextView) convertView.findViewById(R.id.replynum);
				rankHolder.typeStr = (TextView) convertView.findViewById(R.id.typestr);
				rankHolder.message = (TextView) convertView.findViewById(R.id.message);
				rankHolder.dateline = (TextView) convertView.findViewById(R.id.dateline);
				rankHolder.divider = (LinearLayout)convertView.findViewById(R.id.interval2);
				rankHolder.rankLayout = (LinearLayout)convertView.findViewById(R.id.rank);
				rankHolder.clickArea = (LinearLayout)convertView.findViewById(R.id.click);
				convertView.setTag(rankHolder);
			} else {
				rankHolder = (RankHolder) convertView.getTag();
			}
			bindHeader(map,rankHolder.userName,rankHolder.typeStr,rankHolder.dateline,rankHolder.avatar);

			try {
				final JSONObject rankInfo = new JSONObject(map.get("rankinfo").toString());
				if (!rankInfo.getString("message").equals("")) {
					rankHolder.message.setVisibility(View.VISIBLE);
					rankHolder.message.setText(rankInfo.getString("message"));
				} else {
					rankHolder.message.setVisibility(View.GONE);
				}
				if (!rankInfo.get("replynum").toString().equals("0")) {
					rankHolder.replyNum.setText(rankInfo.get("replynum").toString());
					rankHolder.replyNum.setVisibility(View.VISIBLE);
				} else {
					rankHolder.replyNum.setVisibility(View.GONE);
				}
				final JSONArray userList = rankInfo.getJSONArray("userlist");
				// Every ranked row is inflated fresh on each bind, so the container is cleared
				// first.
				rankHolder.rankLayout.removeAllViews();
				for (int i = 0; i < userList.length(); i++) {
					View moreView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item6_item, null);
					ImageView rankImg = (ImageView)moreView.findViewById(R.id.rank_img);
					TextView rankText = (TextView)moreView.findViewById(R.id.rank_text);
					ImageView avatar = (ImageView)moreView.findViewById(R.id.avatar);
					TextView userName = (TextView)moreView.findViewById(R.id.username);
					TextView shownNum = (TextView)moreView.findViewById(R.id.num);
					View line = moreView.findViewById(R.id.line);

					// Indexes 0 to 2 show a medal drawable, one per index. From the fourth entry
					// on, the server's "ranknum" text is shown instead.
					if(i>2){
						rankImg.setVisibility(View.GONE);
						rankText.setVisibility(View.VISIBLE);
						rankText.setText(userList.getJSONObject(i).getString("ranknum"));
					}else{
						rankImg.setVisibility(View.VISIBLE);
						rankText.setVisibility(View.GONE);
						if(i==0){
							ImageLoader2.loadImage(R.drawable.fragment_team_home_item6_item_one,rankImg,teamBase);
						}else if(i==1){
							ImageLoader2.loadImage(R.drawable.fragment_team_home_item6_item_two,rankImg,teamBase);
						}else if(i==2){
							ImageLoader2.loadImage(R.drawable.fragment_team_home_item6_item_three,rankImg,teamBase);
						}
					}
					userName.setText(userList.getJSONObject(i).getString("username"));
					// The "shownum" string is passed through formatWithCommas before display.
					shownNum.setText(ActivityNavigator.formatWithCommas(userList.getJSONObject(i).getString("shownum")));
					ImageLoader2.loadImage(userList.getJSONObject(i).getString("avatar"),avatar,teamBase);
					// Only the last row hides its separator line. The other rows are freshly
					// inflated, so they keep the layout's default.
					if(i==userList.length()-1){
						line.setVisibility(View.GONE);
					}
					rankHolder.rankLayout.addView(moreView);
				}
				
				// The rank message is also passed as the "message" request parameter when the row
				// is opened.
				final String message = rankInfo.getString("message");
				rankHolder.clickArea.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						teamBase.requestParams.put("message", message);
						teamBase.requestParams.put("objectid", map.get("objectid").toString());
						teamBase.requestParams.put("objecttype", map.get("objecttype").toString());
						teamBase.addFragment(new MessageDetailFragment());
					}
				});
				
				// Here the divider is inside the try, so it is updated only when the rank JSON
				// parses.
				if(items.size() - 1 == position){
					rankHolder.divider.setVisibility(View.GONE);
	            }else{
	            	rankHolder.divider.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(getItemViewType(position)==7){
			if (convertView == null) {
				advHolder = new AdvHolder();
				convertView = LayoutInflater.from(teamBase).inflate(R.layout.fragment_team_home_item7, null);
				advHolder.userName = (TextView) convertView.findViewById(R.id.username);
				advHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				advHolder.singleImage = (ImageView) convertView.findViewById(R.id.img);
				advHolder.image1 = (ImageView) convertView.findViewById(R.id.img1);
				advHolder.image2 = (ImageView) convertView.findViewById(R.id.img2);
				advHolder.image3 = (ImageView) convertView.findViewById(R.id.img3);
				advHolder.typeStr = (TextView) convertView.findViewById(R.id.typestr);
				advHolder.subject = (TextView) convertView.findViewById(R.id.subject);
				advHolder.summary = (TextView) convertView.findViewById(R.id.summary);
				advHolder.dateline = (TextView) convertView.findViewById(R.id.dateline);
				advHolder.clickArea = (LinearLayout)convertView.findViewById(R.id.click);
				advHolder.imageList = (LinearLayout)convertView.findViewById(R.id.imglist);
				convertView.setTag(advHolder);
			} else {
				advHolder = (AdvHolder) convertView.getTag();
			}
			bindHeader(map,advHolder.userName,advHolder.typeStr,advHolder.dateline,advHolder.avatar);

			try {
				final JSONObject advInfo = new JSONObject(map.get("advinfo").toString());
				advHolder.subject.setText(advInfo.getString("subject"));
				if (!advInfo.getString("summary").equals("")) {
					advHolder.summary.setVisibility(View.VISIBLE);
					advHolder.summary.setText(advInfo.getString("summary"));
				} else {
					advHolder.summary.setVisibility(View.GONE);
				}
				// "teamadv_oneimg" shows only the first image. An empty "imglist" throws at
				// getString(0), which is caught below.
				if(map.get("feedtype").toString().equals("teamadv_oneimg")){
					advHolder.imageList.setVisibility(View.GONE);
					advHolder.singleImage.setVisibility(View.VISIBLE);
					ImageLoader2.loadImage(advInfo.getJSONArray("imglist").getString(0),advHolder.singleImage,teamBase);
				}else{
					advHolder.imageList.setVisibility(View.VISIBLE);
					advHolder.singleImage.setVisibility(View.GONE);
					JSONArray imgList = advInfo.getJSONArray("imglist");
					// Images fill left to right. Unused slots are INVISIBLE rather than GONE, so
					// the filled ones keep their width. Worked example: 2 images leave image3
					// invisible.
					if(imgList.length()>=1){
						advHolder.image1.setVisibility(View.VISIBLE);
						ImageLoader2.loadImage(imgList.getString(0),advHolder.image1,teamBase);
						if(imgList.length()>1){
							advHolder.image2.setVisibility(View.VISIBLE);
							ImageLoader2.loadImage(imgList.getString(1),advHolder.image2,teamBase);
							if(imgList.length()>2){
								advHolder.image3.setVisibility(View.VISIBLE);
								ImageLoader2.loadImage(imgList.getString(2),advHolder.image3,teamBase);
							}else{
								advHolder.image3.setVisibility(View.INVISIBLE);
							}
						}else{
							advHolder.image2.setVisibility(View.INVISIBLE);
							advHolder.image3.setVisibility(View.INVISIBLE);
						}
					}
				}
				// Captured once at bind time so the listener does not need the JSON object.
				final String openUrl = advInfo.getString("openurl");
				advHolder.clickArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.openAdvertisement(teamBase,openUrl);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			// Fallback for type 8, for example an unknown feedtype. It returns an empty View and
			// discards any convertView.
			convertView = new View(teamBase);
		}

		return convertView;
	}
	
	/**
	 * Fills the author row used by every view type. A tap on the name or the avatar opens the
	 * author's page via openPersonalOrTeam with the item uid and the session uid.
	 */
	private void bindHeader(final Map<String, Object> map,TextView userName,TextView typeStr,TextView dateline,ImageView avatar){
		// The double negation means the session username is shown only when the item's uid equals
		// the session uid and the session username is non-empty. Worked example: matching uid with
		// session username "" falls back to the item's username.
		if(!(!map.get("uid").toString().equals(teamBase.requestParams.get("uid")) || teamBase.requestParams.get("username").equals("")))
			userName.setText(teamBase.requestParams.get("username"));
		else
			userName.setText(map.get("username").toString());
		typeStr.setText(map.get("typestr").toString());
		dateline.setText(map.get("dateline").toString());
		// The launcher user icon is passed as a placeholder drawable for the avatar.
		ImageLoader2.loadImage(map.get("avatar").toString(), avatar, teamBase, R.drawable.ic_launcher_user_icon_y);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityNavigator.openPersonalOrTeam(teamBase, map.get("uid").toString(), teamBase.requestParams.get("uid"));
			}
		};
		userName.setOnClickListener(listener);
		avatar.setOnClickListener(listener);
	}
	
	/**
	 * The annotation marks the method for API 16, where TextView.getMaxLines was introduced.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void bindDescription(final int position, final Map<String, Object> map,final TextView description,final TextView showAllButton){
		// Reset on each bind, because a recycled view may still show the button from a long
		// description.
		showAllButton.setVisibility(View.GONE);
		if (map.get("description").toString().equals("")) {
			description.setVisibility(View.GONE);
		} else {
			description.setVisibility(View.VISIBLE);
			description.setText(map.get("description").toString());
			//截取展开
			description.post(new Runnable() {
				@Override
				public void run() {
					// Text over three lines is clamped to three, and a toggle is attached to both
					// the button and the text.
					if(description.getLineCount()>3){
						showAllButton.setVisibility(View.VISIBLE);
						showAllButton.setText("展开");
						description.setMaxLines(3);

						View.OnClickListener listener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The toggle state is read from the button label. Expanding raises
								// maxLines to 666. Collapsing asks the list to rebind instead of
								// resetting maxLines here.
								if(showAllButton.getText().equals("展开")){
									showAllButton.setText("收起");
									description.setMaxLines(666);
								}else{
									notifyDataSetChanged();
								}
							}
						};
						showAllButton.setOnClickListener(listener);
						description.setOnClickListener(listener);
					}else if(description.getMaxLines()!=3 && description.getMaxLines()!=666){
						showAllButton.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	/**
	 * Throws JSONException to the caller, so it is caught by getView's surrounding try.
	 */
	private void bindForward(final int position,TextView userNum,TextView deleteButton,LinearLayout manage,final JSONObject threadInfo) throws JSONException{
		if(isMyTeam){
			// A "usernum" of exactly "0" shows the all-forwarded label. Otherwise "forwardnum" is
			// shown with a suffix.
			if(threadInfo.get("usernum").toString().equals("0")) {
				userNum.setText("全部已转发");
			}else{
				userNum.setText(new StringBuilder(threadInfo.get("forwardnum").toString()).append("人已转发"));
			}
			userNum.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						teamBase.requestParams.put("tid", threadInfo.get("tid").toString());
						teamBase.requestParams.put("obid", threadInfo.get("obid").toString());
						// The thread's usernum is passed under the key "usernum1". The messages
						// branch passes "noreadnum" instead.
						teamBase.requestParams.put("usernum1", threadInfo.get("usernum").toString());
						teamBase.addFragment(new TeamReadStatusFragment());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position captured at bind time tells the delete callback which feed item
					// to edit.
					showDeleteDialog(position, threadInfo);
				}
			});
			manage.setVisibility(View.VISIBLE);
		}else{
			manage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks for confirmation, then deletes one thread off the main thread and updates items on the
	 * main thread.
	 */
	private void showDeleteDialog(final int position,final JSONObject threadInfo){
		confirmDialog=new MessageDialog(teamBase, new MessageDialog.ButtonListener() {

			@Override
			public void onButtonClick(View widget) {
				switch (widget.getId()) {
				// Only the confirm button starts the deletion. Every button click then falls
				// through to hide the dialog.
				case R.id.right:
					teamBase.showLoading("删除中");
					// The subscription is stored in teamBase.requestTask, where teamBase keeps
					// hold of it.
					teamBase.requestTask = rx.Observable.fromCallable(new Callable<JSONObject>() {
					    @Override
					    public JSONObject call() throws JSONException {
					        return deleteThreadAndUpdate();
					    }
					    public JSONObject deleteThreadAndUpdate() throws JSONException {
					    	// Deletion needs "teamid" from requestParams plus the thread's tid and
					    	// obid.
					    	JSONObject jsonObject = new ApiClient(teamBase).deleteThread(teamBase.requestParams.get("teamid"),
									threadInfo.get("tid").toString(), threadInfo.get("obid").toString());
							return jsonObject;
					    }
					}).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
			            @Override
			            public void onError(Throwable e) {
			            	teamBase.showDefaultNetworkError();
			            	teamBase.hideLoading();
							confirmDialog.dismiss();
			            }

			            @Override
			            public void onNext(JSONObject json) {
			            	teamBase.hideLoading();
							confirmDialog.dismiss();
			                try {
								if(json!=null){
									if(json.getInt("errno") == 0){
										// Only on success is the item's thread list rewritten, here
										// on the main thread, where the list view reads items.
										List<Map<String, Object>> list = JsonUtils.jsonArrayToList(teamBase, new JSONArray(items.get(position).get("threadinfo").toString()));
										// If the item holds more than one thread, only the
										// matching entry is dropped and the rest are written back.
										// Otherwise the whole feed item is removed. Worked
										// example: 3 threads with the second deleted leave 2.
										if(list.size()>1){
											for (int i = 0; i < list.size(); i++) {
												// Both sides are compared as ints, parsing the list
												// entry's fid and tid strings.
												if(threadInfo.getInt("fid")==Integer.parseInt(list.get(i).get("fid").toString())
														&& threadInfo.getInt("tid")==Integer.parseInt(list.get(i).get("tid").toString())){
													list.remove(i);
													break;
												}
											}
											list.remove(threadInfo);
											Map<String, Object> message=items.get(position);
											// Written back as a JSON string, the same form getView
											// parses with toString.
											message.put("threadinfo", JsonUtils.listToJsonArray(teamBase, list).toString());
											items.remove(position);
											items.add(position, message);
										}else{
											// Later items shift down by one. notifyDataSetChanged
											// then rebinds them, so their listeners capture the
											// new positions.
											items.remove(position);
										}
										teamBase.showShortToast(json.getString("errstr"));
										notifyDataSetChanged();
										confirmDialog.dismiss();
									}else{
										// A nonzero errno shows the server's errstr and leaves
										// items unchanged.
										teamBase.showToast(json.getString("errstr"));
									}
								}else{
									teamBase.showDefaultNetworkError();
								}
							}catch(Exception e){
								teamBase.showDefaultNetworkError();
								e.printStackTrace();
							}
			            }

			            @Override
			            public void onCompleted() {
			            }

			        });
					break;
				}
				// Runs after every button, including cancel, right after any deletion request has
				// started.
				confirmDialog.hide();
			}
		}, "删除该文章", "", "取消", "确定");
		confirmDialog.show();
	}
	
	/**
	 * Binds a thread's subject and image. Both open the post detail page using the thread's fid
	 * and tid parsed as ints.
	 */
	private void bindSubject(TextView subject,ImageView imgsrc,final JSONObject threadInfo) throws JSONException{
		subject.setText(threadInfo.get("subject").toString());
		ImageLoader2.loadImage(threadInfo.get("imgsrc").toString(),imgsrc,teamBase);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					ActivityNavigator.openPostDetail(teamBase,Integer.parseInt(threadInfo.get("fid").toString()),
							Integer.parseInt(threadInfo.get("tid").toString()), false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		subject.setOnClickListener(listener);
		imgsrc.setOnClickListener(listener);
	}

	@Override
	public int getItemViewType(int position) {
        // Guards the empty list, which returns the fallback type.
        if(items.size()>0){
			// A null "feedtype" throws NullPointerException from toString.
			switch (items.get(position).get("feedtype").toString()) {
			case "transpondthread":
				return 0;
			case "teamtopic":
				return 1;
			case "teammessage":
				return 2;
			case "shareclass":
				return 3;
			case "reviewlesson":
				// "reviewlesson" shares the class layout with "shareclass", but gets the old-class
				// badge.
				return 6;
			case "teamrecord":
				return 4;
			case "cardrank":
				return 5;
			// Both advertising feed types share type 7. getView tells them apart again by reading
			// "feedtype".
			case "teamadv_oneimg":
			case "teamadv_moreimg":
				return 7;
			}
		}
        // Any feedtype not listed maps here and renders as a blank view.
        return 8;
    }

    // types 0..7 plus the fallback type 8
    @Override
    public int getViewTypeCount() {
        // ListView requires every value from getItemViewType to be below this count. Adding a type
        // means raising it.
        return 9;
    }
    
    //文章的适配器标签
  	class ThreadHolder{
  		/**
  		 * Filled once when the view is inflated and reused for every item bound to this view.
  		 */
  		TextView userName;
  		ImageView avatar;
  		TextView typeStr;
  		TextView dateline;
  		TextView subject;
  		ImageView image;
  		TextView userNum;
  		TextView replyNum;
  		TextView deleteButton;
  		TextView description;
  		TextView showAllButton;
  		LinearLayout moreLayout;
  		LinearLayout managerLayout;
		LinearLayout divider;
		LinearLayout clickArea;
  	}
  	
  	//问答的适配器标签
  	class TopicHolder{
  		/**
  		 * Views for topic items (type 1).
  		 */
  		TextView userName;
  		ImageView avatar;
  		TextView typeStr;
  		TextView dateline;
  		TextView subject;
  		TextView userNum;
		LinearLayout divider;
		LinearLayout clickArea;
  	}
  	
  	//消息的适配器标签
  	class MessageHolder{
  		/**
  		 * Views for message items (type 2). moreButton is looked up but never bound in getView.
  		 */
  		TextView userName;
  		ImageView avatar;
  		TextView typeStr;
  		TextView dateline;
  		TextView content;
  		TextView moreButton;
  		TextView noReadNum;
  		TextView replyNum;
		LinearLayout divider;
		LinearLayout clickArea;
  	}
  	
  	//课程的适配器标签
  	class ClassHolder{
  		/**
  		 * Views for class items (types 3 and 6). newClassLayout and oldClassLayout are alternately
  		 * shown depending on "istop".
  		 */
  		TextView userName;
  		ImageView avatar;
  		JCVideoPlayerStandard videoPlayer;
  		ImageView imageSrc;
  		TextView typeStr;
  		TextView subject;
  		TextView dateline;
  		LinearLayout divider;
		LinearLayout clickArea;
		RelativeLayout newClassLayout;
		RelativeLayout oldClassLayout;
		ImageView oldClassIcon;
		TextView oldClassText;
		LinearLayout topicList;
		TextView classType;
		TextView addTopicButton;
		TextView topicText;
		TextView moreButton;
  	}
  	
  	//忆往昔适配器标签
  	class RecordHolder{
  		/**
  		 * Views for record items (type 4). The divider uses the interval2 id, unlike the first
  		 * three types.
  		 */
  		TextView userName;
  		ImageView avatar;
  		ImageView replyImage;
  		TextView replyNum;
		NineGridTeamLayout nineGridImages;
  		TextView typeStr;
  		TextView message;
  		TextView dateline;
  		TextView showAllButton;
		LinearLayout divider;
		LinearLayout clickArea;
  	}
  	
  	//战绩排行适配器标签
  	class RankHolder {
  		/**
  		 * Views for rank items (type 5). rankLayout receives one inflated row per ranked user.
  		 */
  		TextView userName;
  		ImageView avatar;
  		TextView replyNum;
  		TextView typeStr;
  		TextView message;
  		TextView dateline;
		LinearLayout divider;
		LinearLayout rankLayout;
		LinearLayout clickArea;
  	}
  	
  	//广告适配器标签
  	class AdvHolder {
  		/**
  		 * Views for advertising items (type 7). singleImage and imageList are alternately shown
  		 * depending on "feedtype".
  		 */
  		TextView userName;
  		ImageView avatar;
  		ImageView singleImage;
  		ImageView image1;
  		ImageView image2;
  		ImageView image3;
  		TextView typeStr;
  		TextView subject;
  		TextView summary;
  		TextView dateline;
  		LinearLayout clickArea;
  		LinearLayout imageList;
  	}

}
