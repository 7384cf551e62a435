/*
 * Feeds a sticky-header list that shows one person's profile sections: medals paged three per
 * page, a team list, forwarded articles and an empty-articles placeholder. Each row is a map, and
 * its keys pick the row kind in getItemViewType ("fid" is an article, "teamnum" a team block,
 * "empty" a placeholder, anything else medals). The row's "type" value becomes the header id, so
 * rows sharing it group under one header. Each holder is built once per inflated view and cached
 * in the view's tag; the medal and team holders create their inner pager, grid and list adapters
 * in their constructors. Team and article paging state is read from the owning fragment, which is
 * also asked to load further team pages.
 */
package com.zenvivik.android.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.bean.achievement.Medal;
import com.zenvivik.android.bean.team.TeamInfo;
import com.zenvivik.android.materialloadingprogressbar.CircleProgressBar;
import com.zenvivik.android.team.fragment.TeamHomeFragment;
import com.zenvivik.android.team.fragment.TeamPersonalInfoFragment;
import com.zenvivik.android.util.GsonUtils;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.MyGridView;
import com.zenvivik.android.view.MyListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PersonalInfoAdapter extends BaseAdapter implements StickyListHeadersAdapter {

	private TeamBase			activity;
	private List<Map<String, Object>>	items;
	private LayoutInflater			inflater;
	/**
	 * Index of the medal page whose indicator is highlighted; shared by all medal holders, updated
	 * in onPageSelected and pulled back one when a newly built holder has fewer pages.
	 */
	private int				honorPage		= 0;
	private int				columnWidth		= 0;
	private int				itemHeight		= 0;
	private TeamPersonalInfoFragment	personalInfo;

	public PersonalInfoAdapter(TeamBase activity, List<Map<String, Object>> items,
			TeamPersonalInfoFragment myFragment) {
		this.activity = activity;
		this.personalInfo = myFragment;
		this.items = items;
		inflater = LayoutInflater.from(activity);
		// Medal cells split the screen width minus 104dp into three columns; e.g. a 1080px screen
		// at density 3 gives (1080 - 312) / 3 = 256px wide and (int)(256 * 0.865) = 221px high.
		columnWidth = (activity.getScreenWidth() - ActivityNavigator.dpToPx(activity, 104.0F)) / 3;
		itemHeight = (int) (columnWidth * 0.865);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeadHolder holder;
		 Map<String, Object> current = items.get(position);
		if (convertView == null) {
			holder=new HeadHolder();
			convertView = inflater.inflate(R.layout.fragment_his_personal_information_item_head, parent,
					false);
			holder.title=(TextView)convertView.findViewById(R.id.title);
			
			convertView.setTag(holder);
		}else{
			holder=(HeadHolder)convertView.getTag();
		}
		if (current.containsKey("fid")) {
			holder.title.setText("TA转发的文章");
	} else if (current.containsKey("empty")) {

			holder.title.setText("TA转发的文章");
	} else if (current.containsKey("medalnum")) {

			StringBuffer sb = new StringBuffer("TA的荣誉(");
			sb.append(current.get("medalnum")).append(")");
			holder.title.setText(sb);
	} else if(current.containsKey("teamnum")){
	holder.title.setText(new StringBuffer("TA的团队(").append(current.get("teamnum")).append(")"));

		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Every row must carry a numeric "type"; adjacent rows with the same value share one
		// sticky header, and a missing key or non-numeric value throws here.
		return Long.valueOf(items.get(position).get("type").toString());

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
		Map<String, Object> current = items.get(position);
		switch (getItemViewType(position)) {
			case 0:
				// 荣誉
				final HonorHolder holder0;
				// A recycled view built without medals has no pages, so a fresh one is inflated.
				if (convertView != null && ((HonorHolder) convertView.getTag()).pagerAdapter == null
						&& !current.get("medalnum").toString().equals("0")) {
					convertView = null;
				}
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.fragment_his_personal_information_item_honor,
							parent, false);
					holder0 = new HonorHolder(convertView, current);
					holder0.emptyLayout = (LinearLayout) convertView.findViewById(R.id.empty);
					holder0.emptyIcon = (ImageView) convertView.findViewById(R.id.empty_icon);
					holder0.emptyText = (TextView) convertView.findViewById(R.id.empty_text);
					convertView.setTag(holder0);
				} else {
					holder0 = (HonorHolder) convertView.getTag();
				}
				// A medal count of "0" switches the block to its empty state and hides both the
				// pager and its indicator.
				if (current.get("medalnum").toString().equals("0")) {
					holder0.emptyLayout.setVisibility(View.VISIBLE);
					holder0.emptyText.setText("还没有荣誉");
					ImageLoader2.loadImage(R.drawable.his_personal_information_item_empty_medal,
							holder0.emptyIcon, activity);
					holder0.viewPager.setVisibility(View.GONE);
					holder0.indicatorLayout.setVisibility(View.GONE);
				} else {
					holder0.emptyLayout.setVisibility(View.GONE);
					holder0.viewPager.setVisibility(View.VISIBLE);
					holder0.indicatorLayout.setVisibility(View.VISIBLE);
					// The pager keeps the pages built in the HonorHolder constructor; this call
					// only asks it to redraw them.
					holder0.pagerAdapter.notifyDataSetChanged();
				}
				break;
			case 1:
				// 团队
				final TeamViewHolder holder1;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.fragment_his_personal_information_item_team,
							parent, false);
					holder1 = new TeamViewHolder(convertView);
					holder1.emptyLayout = (LinearLayout) convertView.findViewById(R.id.empty);
					holder1.emptyIcon = (ImageView) convertView.findViewById(R.id.empty_icon);
					holder1.emptyText = (TextView) convertView.findViewById(R.id.empty_text);
					convertView.setTag(holder1);
				} else {
					holder1 = (TeamViewHolder) convertView.getTag();
				}
				// A team count of "0" shows the empty state instead of the inner list.
				if (current.get("teamnum").toString().equals("0")) {
					holder1.emptyLayout.setVisibility(View.VISIBLE);
					holder1.emptyText.setText("还没有团队");
					ImageLoader2.loadImage(R.drawable.his_personal_information_item_empty_team,
							holder1.emptyIcon, activity);
					holder1.listView.setVisibility(View.GONE);
				} else {
					holder1.emptyLayout.setVisibility(View.GONE);
					holder1.listView.setVisibility(View.VISIBLE);
					// The team list arrives as a JSON string in "teamlist" and is parsed again on
					// every bind, then handed to the inner adapter.
					List<TeamInfo> teams = GsonUtils.fromJsonList(current.get("teamlist").toString(),
							TeamInfo.class);

					holder1.teamAdapter.setTeams(teams);
					holder1.teamAdapter.notifyDataSetChanged();
					// teamMaxPage 0 means there are no further team pages, so the "more" footer is
					// dropped; otherwise the footer is reset to show the "more" text and hide the
					// spinner.
					if (personalInfo.teamMaxPage == 0) {
						holder1.listView.removeFooterView(holder1.footerView);
					} else {
						holder1.loadingLayout.setVisibility(View.GONE);
						holder1.moreText.setVisibility(View.VISIBLE);

						// A tap swaps the "more" text for the spinner and asks the fragment to
						// load the page held in teamPage.
						holder1.moreText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								holder1.loadingLayout.setVisibility(View.VISIBLE);
								holder1.progressBar.start();
								holder1.moreText.setVisibility(View.GONE);
								personalInfo.loadTeams(personalInfo.teamPage);

							}

						});
					}
				}
				break;
			case 2:
				// 文章
				final ThreadHolder holder2;
				if (convertView == null) {
					convertView = inflater
							.inflate(R.layout.fragment_his_personal_information_item_thread, parent, false);
					holder2 = new ThreadHolder();

					holder2.subject = (TextView) convertView.findViewById(R.id.subject);
					holder2.dateline = (TextView) convertView.findViewById(R.id.dateline);
					holder2.cover = (ImageView) convertView.findViewById(R.id.coversrc);
					holder2.clickArea = (LinearLayout) convertView.findViewById(R.id.click);
					holder2.noMoreView = (LinearLayout) convertView.findViewById(R.id.nomore);
					holder2.line = convertView.findViewById(R.id.line);
					holder2.top = convertView.findViewById(R.id.top);

					convertView.setTag(holder2);
				} else {
					holder2 = (ThreadHolder) convertView.getTag();
				}
				holder2.subject.setText(current.get("subject").toString());
				// The date line is the fixed prefix followed by the row's "dateline" value.
				StringBuffer sb=new StringBuffer("首次转发 ");
				sb.append(current.get("dateline").toString());
				holder2.dateline.setText(sb);
				// An empty cover URL hides the image with INVISIBLE rather than GONE, so the image
				// keeps its space and the text layout stays the same.
				if (current.get("coversrc").toString().equals("")) {
					holder2.cover.setVisibility(View.INVISIBLE);
				} else {
					holder2.cover.setVisibility(View.VISIBLE);
					ImageLoader2.loadImage(current.get("coversrc").toString(), holder2.cover, activity);
				}
				// Tapping opens the post detail for this row; "fid" and "tid" must parse as
				// integers or the click throws NumberFormatException.
				holder2.clickArea.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityNavigator.openPostDetail(activity,
								Integer.parseInt(current.get("fid").toString()),
								Integer.parseInt(current.get("tid").toString()), false);
					}
				});
				// On the last row, when threadMaxPage is 0, the divider is replaced by the no-more
				// marker.
				if (position == items.size() - 1 && personalInfo.threadMaxPage == 0) {
					holder2.line.setVisibility(View.INVISIBLE);
					holder2.noMoreView.setVisibility(View.VISIBLE);
				} else {
					holder2.line.setVisibility(View.VISIBLE);
					holder2.noMoreView.setVisibility(View.GONE);
				}
				break;
			case 3:
				// 空白提示
				EmptyHolder holder3;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.fragment_his_personal_information_item_empty,
							parent, false);
					holder3 = new EmptyHolder();
					holder3.emptyLayout = (LinearLayout) convertView.findViewById(R.id.empty);
					holder3.emptyIcon = (ImageView) convertView.findViewById(R.id.empty_icon);
					holder3.emptyText = (TextView) convertView.findViewById(R.id.empty_text);
					convertView.setTag(holder3);
				} else {
					holder3 = (EmptyHolder) convertView.getTag();
				}
				// The placeholder is shown only for rows whose type is "3"; other "empty" rows
				// collapse their content.
				if (current.get("type").toString().equals("3")) {
					holder3.emptyLayout.setVisibility(View.VISIBLE);

					holder3.emptyText.setText("还没有转发文章");
					ImageLoader2.loadImage(R.drawable.his_personal_information_item_empty_thread,
							holder3.emptyIcon, activity);
				} else {
					holder3.emptyLayout.setVisibility(View.GONE);
				}
				break;
		}
		return convertView;

	}

	@Override
	public int getViewTypeCount() {

		// Must match the range returned by getItemViewType (0 to 3), because the list uses these
		// values to index its view recycling pools.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// The order of checks matters: a row holding both "fid" and "teamnum" is treated as an
		// article.
		if (items.get(position).containsKey("fid")) {
		return 2;
	} else	if (items.get(position).containsKey("teamnum")) {
			return 1;
	} else if (items.get(position).containsKey("empty")) {
			// 文章空白提示
			return 3;
	} else {
			// 荣誉
			return 0;
	}

	}

	private class HonorHolder extends EmptyHolder {
		// 荣誉
		ViewPager viewPager;
		LinearLayout indicatorLayout;
		ViewListPagerAdapter pagerAdapter;

		/**
		 * Builds the medal pages once, when the view is inflated, from the "medallist" JSON of the
		 * row that triggered inflation; no pages are built when the count is "0".
		 */
		private HonorHolder(View convertView, Map<String, Object> current) {
			// The highlighted indicator is 10dp wide and the others shrink to 4dp dots.
			int imageWidth = ActivityNavigator.dpToPx(activity, 10.0F);
			int radiusWidth = ActivityNavigator.dpToPx(activity, 4.0F);

			// 初始化viewPager等部分
			viewPager = (ViewPager) convertView.findViewById(R.id.vp_medal);
			indicatorLayout = (LinearLayout) convertView.findViewById(R.id.ll_indicator);

			// 如果有荣誉
			if (!current.get("medalnum").toString().equals("0")) {
				List<Medal> sortedMedals = GsonUtils.fromJsonList(
						current.get("medallist").toString(), Medal.class);
				// This is the page count rounded up: 7 medals give 7 / 3 = 2, and 7 / 3f = 2.33 is
				// greater than 2, so there are 3 pages holding 3, 3 and 1 medals.
				int pages = sortedMedals.size() / 3;
				if (sortedMedals.size() / 3f > sortedMedals.size() / 3) {
					pages++;
				}

				ArrayList<View> viewList = new ArrayList<View>();
				indicatorLayout.removeAllViews();
				// Keeps the remembered page inside the new page range when the medal list has
				// shrunk.
				if (pages <= honorPage) {
					honorPage--;
				}

				// t is the index of the first medal on page p, advancing by three per page; the
				// inner loop skips indexes beyond the list on the last page.
				for (int p = 0, t = 0; p < pages; p++, t += 3) {
					// 荣誉
					List<Medal> medals = new ArrayList<Medal>();
					for (int k = 0; k < 3; k++) {
						if (sortedMedals.size() > t + k)
							medals.add(sortedMedals.get(t + k));
					}
					View viewC = inflater.inflate(
							R.layout.fragment_his_personal_information_item_honor_view, null);
					MyGridView honor = (MyGridView) viewC.findViewById(R.id.honor);
					MedalAdapter adapter = new MedalAdapter();
					honor.setAdapter(adapter);
					adapter.setMedals(medals);

					viewList.add(viewC);
					RelativeLayout view2 = (RelativeLayout) inflater.inflate(
							R.layout.fragment_his_personal_information_indicator_view,
							indicatorLayout, false);
					// Indicators exist only when there is more than one page; with three medals or
					// fewer the indicator strip is hidden and removed from the item view.
					if (sortedMedals.size() > 3) {
						if (p == honorPage) {
							view2.getLayoutParams().width = imageWidth;
							view2.getChildAt(0).setAlpha(1);
						} else {
							view2.getLayoutParams().width = radiusWidth;
							view2.getChildAt(0).setAlpha(0);
						}
						view2.requestLayout();
						indicatorLayout.addView(view2);
					} else {
						indicatorLayout.setVisibility(View.GONE);
						((ViewGroup) convertView).removeView(indicatorLayout);
					}
				}
				if (sortedMedals.size() > 3) {
					viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public void onPageScrolled(int position, float v, int i1) {
							// While swiping from page position to position+1 with offset v, the
							// widths are interpolated; at v = 0.5 both become 10 - 4 * 0.75 = 7dp
							// and 4 + 4 * 0.75 = 7dp. The alphas cross-fade as 1 - v and v.
							if (v > 0) {
								try {
									indicatorLayout.getChildAt(position).getLayoutParams().width = (int) (imageWidth - radiusWidth
											* (v * 1.5f));

									indicatorLayout.getChildAt(position).requestLayout();
									indicatorLayout.getChildAt(position + 1).getLayoutParams().width = (int) (radiusWidth + radiusWidth
											* (v * 1.5f));

									indicatorLayout.getChildAt(position + 1).requestLayout();

									((RelativeLayout) indicatorLayout.getChildAt(position)).getChildAt(0)
											.setAlpha(1 - v);
									((RelativeLayout) indicatorLayout.getChildAt(position + 1)).getChildAt(0)
											.setAlpha(v);

								} catch (Exception e) {
									// On the last page getChildAt(position + 1) returns null, and
									// the resulting exception lands here.
									e.printStackTrace();
								}
							}
						}

						@TargetApi(Build.VERSION_CODES.HONEYCOMB)
						@Override
						public void onPageSelected(int position) {
							((RelativeLayout) indicatorLayout.getChildAt(honorPage)).getChildAt(0).setAlpha(0);
							((RelativeLayout) indicatorLayout.getChildAt(position)).getChildAt(0).setAlpha(1);
							honorPage = position;
						}

						@Override
						public void onPageScrollStateChanged(int state) {

						}
					});
				}
				pagerAdapter = new ViewListPagerAdapter(viewList);
				viewPager.setAdapter(pagerAdapter);
			}
		}
	}

	private class TeamViewHolder extends EmptyHolder {
		// team
		MyListView listView;
		TeamListAdapter teamAdapter;
		TextView moreText;
		CircleProgressBar progressBar;
		View footerView;
		LinearLayout loadingLayout;
		/**
		 * The load-more footer is created only when teamMaxPage is 1 at construction; in every
		 * other case the footer fields stay null.
		 */
		private TeamViewHolder(View convertView) {
			listView = (MyListView) convertView.findViewById(R.id.list);
			if (personalInfo.teamMaxPage == 1) {
				footerView = inflater
						.inflate(R.layout.fragment_his_personal_information_item_team_foot, null);
				moreText = (TextView) footerView.findViewById(R.id.more);
				loadingLayout = (LinearLayout) footerView.findViewById(R.id.loading);
				progressBar = (CircleProgressBar) footerView.findViewById(R.id.loadingImageView);
				progressBar.setColorSchemeResources(R.color.newblue, R.color.newred);
				listView.addFooterView(footerView);


			}

			teamAdapter = new TeamListAdapter();
			listView.setAdapter(teamAdapter);

		}
	}

	/**
	 * Empty-state views shared by the medal, team and placeholder rows; the fields are filled in
	 * getView after construction.
	 */
	private class EmptyHolder {
		LinearLayout emptyLayout;
		ImageView emptyIcon;
		TextView emptyText;
	}

	private class ThreadHolder {
		TextView subject;
		TextView dateline;
		ImageView cover;
		LinearLayout clickArea;
		LinearLayout noMoreView;
		View line;
		View top;
	}

	private class MedalAdapter extends BaseAdapter {

		private List<Medal> medals = new ArrayList<Medal>();

		/**
		 * Replaces the list reference rather than copying it.
		 */
		public void setMedals(List<Medal> muapp) {
			this.medals = muapp;
		}

		@Override
		public int getCount() {
			return medals.size();
		}

		@Override
		public Object getItem(int position) {
			return medals.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			final Medal medal = medals.get(position);
			final MedalHolder holder1;
			if (convertView == null) {
				holder1 = new MedalHolder();
				convertView = inflater.inflate(
						R.layout.fragment_his_personal_information_item_honor_view_item, parent, false);
				holder1.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder1.name = (TextView) convertView.findViewById(R.id.name);

				convertView.setTag(holder1);
			} else {
				holder1 = (MedalHolder) convertView.getTag();
			}
			// Each icon is forced to the column size computed in the outer constructor, so the
			// three cells line up across pages.
			holder1.icon.getLayoutParams().width = columnWidth;
			holder1.icon.getLayoutParams().height = itemHeight;
			holder1.icon.requestLayout();

			ImageLoader2.loadImage(medal.getIcon(), holder1.icon, activity);
			holder1.name.setText(medal.getName());
			// The name and the icon share one listener that opens the achievement screen with type
			// "honor_detail" and the medal serialised as JSON under "medal".
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("type", "honor_detail");
					bundle.putString("medal", GsonUtils.toJson(medal));
					ActivityNavigator.openAchievement(activity, bundle);
				}
			};
			holder1.name.setOnClickListener(clickListener);
			holder1.icon.setOnClickListener(clickListener);
			return convertView;
		}

		private class MedalHolder {
			ImageView icon;
			TextView name;
		}
	}

	private class TeamListAdapter extends BaseAdapter {

		private List<TeamInfo> teams = new ArrayList<TeamInfo>();

		public void setTeams(List<TeamInfo> teams) {
			this.teams = teams;
		}

		@Override
		public int getCount() {
			return teams.size();
		}

		@Override
		public Object getItem(int position) {
			return teams.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TeamHolder holder;
			final TeamInfo team = teams.get(position);
			if (convertView == null) {
				holder = new TeamHolder();

				convertView = inflater.inflate(
						R.layout.fragment_his_personal_information_item_team_view, parent, false);
				holder.teamIcon = (ImageView) convertView.findViewById(R.id.teamimg);
				holder.teamName = (TextView) convertView.findViewById(R.id.teamname);
				holder.leaderBadge = (TextView) convertView.findViewById(R.id.isleader);
				holder.leaderName = (TextView) convertView.findViewById(R.id.leadername);
				holder.memberCount = (TextView) convertView.findViewById(R.id.num);
				holder.clickArea = (LinearLayout) convertView.findViewById(R.id.click);
				holder.divider = convertView.findViewById(R.id.line);
				holder.topDivider = convertView.findViewById(R.id.top);

				convertView.setTag(holder);
			} else {
				holder = (TeamHolder) convertView.getTag();
			}
			ImageLoader2.loadImage(team.getTeamimg(), holder.teamIcon, activity);
			holder.teamName.setText(team.getTeamname());
			holder.leaderName.setText(team.getLeadername());
			StringBuffer build=new StringBuffer(team.getUsernum());
			build.append("/");
			build.append(team.getAllowusernum());
			holder.memberCount.setText(build);
			if (team.getIsleader() == 1) {
				holder.leaderBadge.setVisibility(View.VISIBLE);
			} else {
				holder.leaderBadge.setVisibility(View.GONE);
			}
			// The last row hides its bottom divider and only the first row shows the top divider,
			// which gives the list one outer border.
			if (position == teams.size() - 1) {
				holder.divider.setVisibility(View.GONE);
			} else {
				holder.divider.setVisibility(View.VISIBLE);
			}
			if (position == 0) {
				holder.topDivider.setVisibility(View.VISIBLE);
			} else {
				holder.topDivider.setVisibility(View.GONE);
			}
			holder.clickArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The team id is placed in the activity's shared request parameters before the
					// team home fragment is added.
					activity.requestParams.put("teamid", String.valueOf(team.getTeamid()));
					activity.addFragment(new TeamHomeFragment());
				}
			});
			return convertView;
		}

		private class TeamHolder {
			ImageView teamIcon;
			TextView teamName;
			TextView leaderBadge;
			TextView leaderName;
			TextView memberCount;
			LinearLayout clickArea;
			View divider;
			View topDivider;
		}
	}
private class HeadHolder{
	TextView title;
}
}
