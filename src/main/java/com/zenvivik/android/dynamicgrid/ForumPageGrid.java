/*
 * Builds and maintains the paged layout of forum cards on the home grid, keeping two parallel
 * structures per page: a GridPage of item maps that views are built from, and a list of forum
 * names saved to per-user SharedPreferences as the order. The constructor runs loadPages once,
 * which either seeds the order from the incoming data on first use or rebuilds pages from the
 * saved names and then appends forums the saved order lacks. getView and getHeadView turn item
 * maps into card views. The swap, move, remove and compact methods edit both structures at the
 * same index and then persist the names, while pageCount tracks how many pages are meant to be
 * shown.
 */
package com.zenvivik.android.dynamicgrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.MyHomePage;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 首頁論壇卡片的分頁資料，各頁排列順序記錄在偏好設定的 pageArray 中。
 */
public class ForumPageGrid{

    /** 分页列表容器 */
    private List<GridPage> pages = new ArrayList<GridPage>();
    /**
     * Forum names per page, index-aligned with the items of the matching GridPage (placeholder
     * excluded); this is what saveOrder persists and what the move methods edit in step with
     * pages.
     */
    private List<List<String>> pageArrays = new ArrayList<List<String>>();
    /**
     * Same list the caller passed in; loadPages appends to it, tags its maps with page and
     * position, and on some paths uses it directly as page 0's items.
     */
    private List<Map<String,Object>> initialData;
    /**
     * Number of pages meant to be shown, saved under pageCount; it is -1 only until loadPages sets
     * it, and unlike getPageCount it grows and shrinks as cards move.
     */
    private int pageCount = -1;
    private int itemWidth;
    private int itemHeight;
    private MyHomePage activity;
    private String currentForumName;
    private boolean loggedIn = false;
    private String userId;
    private boolean multiPage = true;
    private PagedDragDropGrid gridView;
    /**
     * Per-user store holding the isFirst, pageCount, pageArray and currentPage keys.
     */
    private SharedPreferences prefs;

    public ForumPageGrid() {}

    /**
     * Stores sizing and login state, opens the user's preferences and builds the pages at once, so
     * prefs must be assigned before loadPages runs.
     */
    public ForumPageGrid(MyHomePage activity, PagedDragDropGrid gridView, int itemWidth, int itemHeight, List<Map<String,Object>> initialData, String userId, boolean loggedIn, String currentForumName) {
        this.initialData = initialData;
        this.userId = userId;
        this.activity = activity;
        this.gridView = gridView;
        this.currentForumName = currentForumName;
        this.loggedIn = loggedIn;
        this.itemWidth = itemWidth;
        this.itemHeight = itemHeight;
        // Order is stored per user: each userId gets its own preferences file, opened in private
        // mode.
        prefs = activity.getSharedPreferences("reordered"+userId, Context.MODE_PRIVATE);
        // A JSONException from a malformed saved order is only printed; pages then keep whatever
        // loadPages had added before it failed.
        try {
            loadPages(initialData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 依偏好設定中的排序建立各分頁 */
    protected void loadPages(List<Map<String,Object>> initialData) throws JSONException {

        // Start with one empty name list for page 0; the branches below fill it or append more
        // lists.
        pageArrays.add(new ArrayList<String>());
        //檢查偏好設定
        if(prefs.getBoolean("isFirst", true)){
            //首次使用：依資料順序建立首頁排序，並把目前論壇移到首個（未登入）或第三個（已登入）位置
            if(initialData!=null&&initialData.size()>1){

                // First use with at least two forums: page 0's order is simply the incoming order.
                for(int i=0;i<initialData.size();i++) pageArrays.get(0).add(initialData.get(i).get("name").toString());
                prefs.edit().putBoolean("isFirst", false).putInt("pageCount", 2).apply();

                if(activity.isNewCard()){
                    // Target slot for the current forum: 2 when logged in, leaving slots 0 and 1
                    // to the head card halves, otherwise 0.
                    int i = loggedIn? 2: 0;
                    // Reorder only when the target slot exists and holds another forum; e.g.
                    // logged out with names [a, b, cur], the list becomes [cur, a, b].
                    if(pageArrays.get(0).size()>i&&!pageArrays.get(0).get(i).equals(currentForumName)){
                        List<String> temp = pageArrays.get(0);
                        // Removing by value and inserting at the target slot moves the name, or
                        // inserts it if it was absent.
                        temp.remove(currentForumName);
                        temp.add(i, currentForumName);
                        pageArrays.remove(0);
                        pageArrays.add(0, temp);
                        // Mirror the move in initialData so items keep the same order as the
                        // names.
                        for(int k=0;k<initialData.size();k++){
                            if(initialData.get(k).get("name").toString().equals(currentForumName)){
                                Map<String,Object> forumItem = initialData.get(k);
                                initialData.remove(k);
                                initialData.add(i, forumItem);
                            }
                        }
                    }
                }
                saveOrder();
                pageCount = 2;
                multiPage = true;
            }else{
                // Zero or one forum: a single page; page 0's name list stays empty, and saveOrder
                // skips empty lists.
                prefs.edit().putBoolean("isFirst", false).putInt("pageCount", 1).apply();
                saveOrder();
                pageCount = 1;
                multiPage = false;
            }
            // Append the trailing placeholder unless the data is already just one empty map, which
            // then sits in the last slot itself.
            if(!initialData.toString().equals("[{}]")){
                Map<String, Object> emptyMap = new HashMap<String, Object>();
                initialData.add(emptyMap);
            }
            // Page 0 uses initialData itself, and four empty pages pad the grid to five.
            GridPage item = new GridPage();
            item.setItems(initialData);
            pages.add(item);
            for(int i=0;i<4;i++){
                addEmptyPage();
            }
        }else{
            // Later launches rebuild from the saved order; the single-page fallback runs when
            // nothing is saved, or when the five-empty-pages literal is saved and there are fewer
            // than two forums.
            pageCount = prefs.getInt("pageCount", 2);
            String pageArray = prefs.getString("pageArray", "");

            if(!pageArray.equals("")&&(!pageArray.equals("[[], [], [], [], []]")||(initialData!=null&&initialData.size()>1))){

                // parsePageArray drops empty pages, so page indexes collapse, e.g. saved pages
                // [[a], [], [b]] come back as [[a], [b]].
                if(!pageArray.equals("[[], [], [], [], []]")){
                    pageArrays = parsePageArray(pageArray);
                    pageArrays = dedupePages(pageArrays);
                }else{
                    // The literal case keeps no names; one more empty list is added beside the one
                    // created at the start.
                    pageArrays.add(new ArrayList<String>());
                }
                //將目前論壇移到首頁指定位置
                if(activity.isNewCard()){
                    int x = loggedIn? 2: 0;
                    // Same slot rule as first use, but the name is removed from every page; a page
                    // that held only the current forum empties and lowers pageCount, e.g. [[a, b],
                    // [cur]] logged out becomes [[cur, a, b], []] with pageCount down by one.
                    if(pageArrays.size()>0&&pageArrays.get(0).size()>x&&!pageArrays.get(0).get(x).equals(currentForumName)){
                        for(int i=0;i<pageArrays.size();i++){
                            List<String> temp = pageArrays.get(i);
                            if(temp.size()==1){
                                temp.remove(currentForumName);
                                if(temp.size()==0){
                                    pageCount = pageCount-1;
                                    prefs.edit().putInt("pageCount", pageCount).apply();
                                }
                            }else{
                                temp.remove(currentForumName);
                            }
                            if(i==0) temp.add(x, currentForumName);
                            pageArrays.remove(i);
                            pageArrays.add(i, temp);
                        }
                    }
                }

                //有資料時至少顯示兩頁
                if(initialData!=null&&initialData.size()>0&&pageCount==1){
                    // A saved single page is widened to two whenever there is data, so an empty
                    // page follows it.
                    pageCount=2;
                    prefs.edit().putInt("pageCount", 2).apply();
                }

                // Collects forums present in the data but absent from every saved page.
                List<Map<String,Object>> extraCard = new ArrayList<Map<String,Object>>();
                //依據模組排序組裝list
                for(int i=0;i<pageArrays.size();i++){
                    List<Map<String,Object>> onePage = new ArrayList<Map<String,Object>>();
                    List<Map<String,Object>> deleteIndexPage = new ArrayList<Map<String,Object>>();
                    List<String> aPage = pageArrays.get(i);

                    // Each saved name pulls every map with that name from initialData, in saved
                    // order, and tags it so the extra-card pass below can tell matched forums from
                    // new ones.
                    for(int k=0;k<aPage.size();k++){
                        boolean pageContainsNoCardItem = true;
                        for(int j=0;j<initialData.size();j++){
                            String databaseNameStr = initialData.get(j).get("name").toString();
                            if(aPage.get(k).toString().equals(databaseNameStr)){
                                onePage.add(initialData.get(j));
                                Map<String, Object> exchMap = initialData.get(j);
                                // page receives the slot within this page (k) and position the
                                // index in initialData (j).
                                exchMap.put("page", k);
                                exchMap.put("position", j);
                                initialData.remove(j);
                                initialData.add(j, exchMap);
                                pageContainsNoCardItem = false;
                            }
                        }
                        // A saved name with no matching forum is dropped, and k steps back so the
                        // name that shifted into slot k is checked too.
                        if(pageContainsNoCardItem){
                            aPage.remove(k);
                            k--;
                            pageArrays.remove(i);
                            pageArrays.add(i, aPage);
                        }
                    }

                    // Every rebuilt page ends with the empty placeholder map.
                    Map<String, Object> emptyMap = new HashMap<String, Object>();
                    onePage.add(emptyMap);
                    GridPage item = new GridPage();
                    item.setItems(onePage);
                    pages.add(item);
                }

                // Number of saved names that matched data, across all pages.
                int newItemsCount = 0;
                for(int i=0;i<pageArrays.size();i++){
                    newItemsCount = newItemsCount+pageArrays.get(i).size();
                }
                // Pad to five pages; with five or more restored the count is zero or negative and
                // nothing is added.
                int emptyRequiredCount = 5-pageArrays.size();
                for(int i=0;i<emptyRequiredCount;i++){
                    addEmptyPage();
                }
                //將現行數據組裝以後，比較新舊資料是否相等，否則添加分頁項目
                if(newItemsCount<initialData.size()){
                    for(int i=0;i<initialData.size();i++){
                        if(!initialData.get(i).containsKey("page")) extraCard.add(initialData.get(i));
                    }
                    int extraCardPage = prefs.getInt("currentPage", 0);

                    if(extraCard.size()>0){
                        // If that page has no names, is the last counted page and fewer than five
                        // are counted, pageCount grows by one so an empty page still follows it.
                        if(pageArrays.get(extraCardPage).size()<1&&pageCount<5){
                            if(pageCount==extraCardPage+1){
                                pageCount = pageCount+1;
                                prefs.edit().putInt("pageCount", pageCount).apply();
                            }
                        }

                        for(int i=0;i<extraCard.size();i++){
                            String temp = extraCard.get(i).get("name").toString();
                            pageArrays.get(extraCardPage).add(temp);
                        }
                    }
                    // addItems inserts before the page's placeholder, matching the names appended
                    // to the end of its list.
                    GridPage page = pages.get(extraCardPage);
                    page.addItems(extraCard);
                    pages.remove(extraCardPage);
                    pages.add(extraCardPage, page);
                }
                //存检排序资料并检查登入布局。
                saveOrder();
                multiPage = true;

                // When logged in, page 0 starts with the head card, whose right half reads
                // logouteditors from item 0; if the first item lacks that key, items 0 and 1 of
                // initialData are put in front.
                if(loggedIn&&!pages.get(0).getItems().get(0).containsKey("logouteditors")){
                    // Inserting item 1 then item 0 at the front leaves them in order 0, 1.
                    pages.get(0).getItems().add(0, initialData.get(1));
                    pages.get(0).getItems().add(0, initialData.get(0));
                    // Two names are inserted so page 0's name list stays index-aligned with its
                    // items: the first forum's name at slot 0 and the literal "name" at slot 1.
                    pageArrays.get(0).add(0, "name");
                    pageArrays.get(0).add(0, initialData.get(0).get("name").toString());
                }

                saveOrder();
            }else{
                // Single-page fallback: page 0 shows initialData directly, padded with four empty
                // pages.
                pageCount = 1;
                // With the five-empty literal saved and real data present, the first forum's name
                // is added to page 0's list and saved.
                if(pageArray.equals("[[], [], [], [], []]")&&initialData.size()>0&&!initialData.toString().equals("[{}]")){
                    pageArrays.add(new ArrayList<String>());
                    pageArrays.get(0).add(initialData.get(0).get("name").toString());
                    saveOrder();
                }
                if(!initialData.toString().equals("[{}]")){
                    Map<String, Object> emptyMap = new HashMap<String, Object>();
                    initialData.add(emptyMap);
                }

                GridPage item = new GridPage();
                item.setItems(initialData);
                pages.add(item);
                for(int i=0;i<4;i++){
                    addEmptyPage();
                }
                multiPage = false;
            }
        }
    }

    /** 將各頁排序以 JSON 字串陣列存入偏好設定，空頁不存 */
    private void saveOrder(){
        // Each non-empty page is stored as its own JSON array string inside an outer array, e.g.
        // [[a, b], [], [c]] saves two strings, one for a and b and one for c; empty pages are
        // dropped, so later pages move up on reload.
        JSONArray mGTTarholder = new JSONArray();
        for(int i=0;i<pageArrays.size();i++){
            if(pageArrays.get(i).size()>0) mGTTarholder.put(new JSONArray(pageArrays.get(i)).toString());
        }
        prefs.edit().putString("pageArray", mGTTarholder.toString()).apply();
    }

    /** 輸入　[[１,2,2],[3],[3,4]] ， 輸出　[[1,2],[3],[4]] */
    private List<List<String>> dedupePages(List<List<String>> list){
        // okList holds each page with in-page repeats removed; check shares the same inner lists
        // and is returned if the cross-page pass throws.
        List<List<String>> okList = new ArrayList<List<String>>();
        List<List<String>> check = new ArrayList<List<String>>();

        for(int i=0;i<list.size();i++){
            if(list.get(i).size()>0){
                // LinkedHashSet drops repeats but keeps first-seen order, so [b, a, b] becomes [b,
                // a].
                Set<String> uniqueNames = new LinkedHashSet<String>();
                uniqueNames.addAll(list.get(i));
                List<String> okOnePage = new ArrayList<String>();
                okOnePage.addAll(uniqueNames);
                okList.add(okOnePage);
            }else{
                okList.add(new ArrayList<String>());
            }
        }
        check.addAll(okList);

        List<List<String>> result;
        try{

            result = new ArrayList<List<String>>();
            // result is a new outer list over the same inner lists as okList, so removals made
            // here are seen by later iterations too.
            result.addAll(okList);

            // Each page removes its names from every later page, so a name stays on its earliest
            // page; e.g. [[a, b], [b, c], [a]] becomes [[a, b], [c], []], and emptied pages remain
            // as empty lists.
            for(int frontPage=0;frontPage<okList.size();frontPage=frontPage+1){
                List<String> before = new ArrayList<String>();
                before.addAll(okList.get(frontPage));
                for(int backPage=frontPage+1;backPage<okList.size();backPage=backPage+1){
                    List<String> after = new ArrayList<String>();
                    after.addAll(okList.get(backPage));
                    // after keeps only the names of the later page that also appear on the earlier
                    // one.
                    after.retainAll(before);
                    if(!after.toString().equals("[]")){
                        for(int i=0;i<after.size();i++) result.get(backPage).remove(after.get(i));
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();

            //出錯時退回只做頁內去重的結果
            result = check;
        }
        return result;
    }

    // Add an empty page.
    public void addEmptyPage() {
        // A page holding only the placeholder map; an empty name list is appended alongside so
        // both lists grow together.
        GridPage item = new GridPage();
        List<Map<String,Object>> emptyItems = new ArrayList<Map<String,Object>>();
        Map<String,Object> emptyMap = new HashMap<String,Object>();
        emptyItems.add(emptyMap);
        item.setItems(emptyItems);
        pages.add(item);
        pageArrays.add(new ArrayList<String>());
    }

    /** 解析偏好設定的控制項収列 */
    @SuppressLint("NewApi")
    public List<List<String>> parsePageArray(String pageArray)
            throws JSONException {
        List<List<String>> movedList = new ArrayList<List<String>>();

        // The saved value is an outer array whose elements are parsed again as arrays, so both the
        // strings written by saveOrder and nested arrays are accepted.
        JSONArray mGTTarholder = new JSONArray(pageArray);

        for(int i=0;i<mGTTarholder.length();i++){
            JSONArray aPageTarholder = new JSONArray(mGTTarholder.get(i).toString());
            List<String> targetPage = new ArrayList<String>();
            for(int k=0;k<aPageTarholder.length();k++){
                String s = aPageTarholder.getString(k);
                // Empty names are skipped, and a page left with no names is not added at all.
                if(!s.equals("")){
                    targetPage.add(s);
                }
            }
            if(targetPage.size()>0) movedList.add(targetPage);
        }

        return movedList;
    }

    /**
     * Number of GridPage objects, at least five after a completed loadPages, rather than the saved
     * visible count.
     */
    public int getPageCount() {
        return pages.size();
    }

    public int getSavedPageCount(){ return pageCount; }

    /**
     * Updates the in-memory count and persists it under the key loadPages reads.
     */
    public void setPageCount(int pageCount){
        this.pageCount = pageCount;
        prefs.edit().putInt("pageCount", pageCount).apply();
    }

    /**
     * Returns the item list of the specified page.
     *
     * @param page
     *            Page index.
     * @return Specified page item list.
     */
    private List<Map<String,Object>> getPageItems(int page) {
        // Pages beyond the list give an empty list, so getPageSize returns 0 for them.
        return pages.size() > page ? pages.get(page).getItems()
                : Collections.<Map<String,Object>>emptyList();
    }

    /**
     * Picks one of three card layouts per slot and inflates a new view on each call.
     */
    public View getView(int page, int index) {
        Map<String, Object> item = getItemMap(page, index);
        View mainItemView = null;
        // Logged-in page 0 slots 0 and 1 are the two halves of the head card.
        if (loggedIn&&page==0&&(index==0||index==1)) {
            // 已登入時首頁前兩格顯示版主頭部卡片
            mainItemView = getHeadView(page, index, item);

        } else if (pages.get(page).getItems().size()-1==index||getItemMap(page, index).toString().equals("[]")||getItemMap(page, index).toString().equals("{}")) {
            // The last slot of a page, or any empty item, shows the add-forum card, with fid set
            // to 0 and the name cleared.
            mainItemView = LayoutInflater.from(activity).inflate(R.layout.activity_my_home_page_joined_forum_item_null, null);
            mainItemView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            LinearLayout addForumIcon = (LinearLayout) mainItemView.findViewById(R.id.ll_my_home_page_add_forum_btn);
            RelativeLayout unloginIcon = (RelativeLayout) mainItemView.findViewById(R.id.rl_my_home_page_unlogin);
            TextView fid = (TextView) mainItemView.findViewById(R.id.fid);
            TextView forumName = (TextView) mainItemView.findViewById(R.id.forum_name);

            fid.setText("0");
            forumName.setText("");

        } else {
            mainItemView = LayoutInflater.from(activity).inflate(R.layout.activity_my_home_page_joined_forum_item, null);
            // The holder only groups view lookups for this call; it is not stored on the view.
            ForumItemHolder holder = new ForumItemHolder();
            holder.levelNum = (ImageView) mainItemView.findViewById(R.id.iv_my_home_page_level_num);
            holder.forumName = (TextView) mainItemView.findViewById(R.id.forum_name);
            holder.newMessage = (TextView) mainItemView.findViewById(R.id.tv_my_home_page_new_message);
            holder.forumIcon = (ImageView) mainItemView.findViewById(R.id.iv_my_home_page_forum_icon);
            holder.avatar1 = (ImageView) mainItemView.findViewById(R.id.iv_my_home_page_forum_avatar1);
            holder.avatar2 = (ImageView) mainItemView.findViewById(R.id.iv_my_home_page_forum_avatar2);
            holder.avatar3 = (ImageView) mainItemView.findViewById(R.id.iv_my_home_page_forum_avatar3);
            holder.avatar4 = (ImageView) mainItemView.findViewById(R.id.iv_my_home_page_forum_avatar4);
            holder.avatarLayout1 = (RelativeLayout) mainItemView.findViewById(R.id.rl_my_home_page_forum_avatar1);
            holder.avatarLayout2 = (RelativeLayout) mainItemView.findViewById(R.id.rl_my_home_page_forum_avatar2);
            holder.avatarLayout3 = (RelativeLayout) mainItemView.findViewById(R.id.rl_my_home_page_forum_avatar3);
            holder.avatarLayout4 = (RelativeLayout) mainItemView.findViewById(R.id.rl_my_home_page_forum_avatar4);
            holder.bgLayout = (RelativeLayout) mainItemView.findViewById(R.id.rl_my_home_page_bg);
            holder.newLayout = (RelativeLayout) mainItemView.findViewById(R.id.iv_my_home_page_new);
            holder.newText = (TextView) mainItemView.findViewById(R.id.tv_my_home_page_new_text);
            TextView fidTextView = (TextView) mainItemView.findViewById(R.id.fid);
            TextView new_count = (TextView) mainItemView.findViewById(R.id.new_count);
            TextView upgradecount = (TextView) mainItemView.findViewById(R.id.upgradecount);
            TextView digestedcount = (TextView) mainItemView.findViewById(R.id.digestedcount);

            // The card keeps the grid's cell size, with a square icon as wide as the card.
            mainItemView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            holder.forumIcon.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
            holder.bgLayout.setVisibility(View.VISIBLE);
            try {
                holder.forumName.setText(item.get("name").toString());
                fidTextView.setText(item.get("fid").toString());
                holder.newMessage.setText(item.get("users").toString()+"人已加入");
                // The badge total is the sum of three counters, e.g. 2 + 1 + 3 = 6; a missing or
                // non-numeric value throws into the catch below.
                int tempnew = Integer.parseInt(item.get("logoutmythreadup").toString())+Integer.parseInt(item.get("logoutdigested").toString())+Integer.parseInt(item.get("logoutmydigestup").toString());

                if(tempnew!=0){
                    holder.newText.setText(""+tempnew);
                    holder.newLayout.setVisibility(View.VISIBLE);
                    holder.newLayout.setBackgroundResource(R.drawable.forum_detail_top_right_honglaba);
                }else{
                    holder.newLayout.setVisibility(View.GONE);
                }
                // upgradecount shows the total minus the digested count, 6 - 1 = 5 in that
                // example.
                new_count.setText(""+tempnew);
                digestedcount.setText(item.get("logoutdigested").toString());
                upgradecount.setText(""+(tempnew-Integer.parseInt(item.get("logoutdigested").toString())));

                ImageLoader2.loadImage(item.get("icon").toString(),holder.forumIcon, activity);
                // newuserlist is a JSON array of users; entries 0, 1 and 2 fill avatar2, avatar3
                // and avatar4, and avatar1 gets modavatar when there is at least one entry.
                JSONArray mGTTarholder = new JSONArray(item.get("newuserlist").toString());
                if(mGTTarholder.length()>2){
                    ImageLoader2.loadImage(mGTTarholder.getJSONObject(2).getString("avatar"), holder.avatar4, activity);
                    holder.avatarLayout4.setVisibility(View.VISIBLE);
                }else{
                    holder.avatarLayout4.setVisibility(View.GONE);
                }
                if(mGTTarholder.length()>1){
                    ImageLoader2.loadImage(mGTTarholder.getJSONObject(1).getString("avatar"), holder.avatar3, activity);
                    holder.avatarLayout3.setVisibility(View.VISIBLE);
                }else{
                    holder.avatarLayout3.setVisibility(View.GONE);
                }
                if(mGTTarholder.length()>0) {
                    ImageLoader2.loadImage(item.get("modavatar").toString(), holder.avatar1, activity);
                    ImageLoader2.loadImage(mGTTarholder.getJSONObject(0).getString("avatar"), holder.avatar2, activity);
                }

                // ustars 1 to 5 selects the matching level image; any other value leaves the image
                // as inflated.
                if(item.get("ustars").toString().equals("1")){
                    Glide.with(activity).load(R.drawable.sylv1).into(holder.levelNum);
                }else if(item.get("ustars").toString().equals("2")){
                    Glide.with(activity).load(R.drawable.sylv2).into(holder.levelNum);
                }else if(item.get("ustars").toString().equals("3")){
                    Glide.with(activity).load(R.drawable.sylv3).into(holder.levelNum);
                }else if(item.get("ustars").toString().equals("4")){
                    Glide.with(activity).load(R.drawable.sylv4).into(holder.levelNum);
                }else if(item.get("ustars").toString().equals("5")){
                    Glide.with(activity).load(R.drawable.sylv5).into(holder.levelNum);
                }
            } catch (Exception e) {
                // Any failure hides the card background and retries the slot as a head card;
                // getHeadView builds views only for indexes 0 and 1 and returns null otherwise.
                holder.bgLayout.setVisibility(View.GONE);
                e.printStackTrace();
                try {
                    mainItemView = getHeadView(page, index, item);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return mainItemView;
    }

    /**
     * Builds one half of the logged-in head card; both halves read the item in slot 0, or page 0's
     * slot 1 when that item's name is the literal "name".
     */
    public View getHeadView(int page, int index, Map<String, Object> m) {
        View createdCustomView = null;
        if (index == 0) {
            if(m.get("name").toString().equals("name")) m = getItemMap(0, 1);
            createdCustomView = LayoutInflater.from(activity).inflate(R.layout.activity_my_home_page_manager_head_view_l, null);
            ImageView forumIcon = (ImageView) createdCustomView.findViewById(R.id.iv_my_home_page_manager_head_icon);
            ImageView headbg = (ImageView) createdCustomView.findViewById(R.id.iv_my_home_page_manager_head_background);
            TextView fid = (TextView) createdCustomView.findViewById(R.id.fid);
            TextView forumName = (TextView) createdCustomView.findViewById(R.id.forum_name);

            // Left half: the background extends 6dp past the cell on each side and the icon is
            // square and 12dp narrower, e.g. itemWidth 300 with 6dp as 18px gives a 336px
            // background and a 264px icon with an 18px left margin.
            int padding = ActivityNavigator.dpToPx(activity, 6.0F);
            headbg.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth+padding*2, itemHeight));
            RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(itemWidth-padding*2, itemWidth-padding*2);
            iconParams.setMargins(padding, 0, 0, 0);
            forumIcon.setLayoutParams(iconParams);

            ImageLoader2.loadImage(m.get("icon").toString(), forumIcon, activity);
            fid.setText(m.get("fid").toString());
            forumName.setText(m.get("name").toString());

        } else if (index == 1) {
            // The right half reads the left item's data, so both halves describe the same forum.
            Map<String, Object> leftMap = getItemMap(page, 0);
            if(leftMap.get("name").toString().equals("name")) leftMap = getItemMap(0, 1);
            createdCustomView = LayoutInflater.from(activity).inflate(R.layout.activity_my_home_page_manager_head_view_r, null);
            TextView forumName = (TextView) createdCustomView.findViewById(R.id.forum_name);
            TextView forumThreads = (TextView) createdCustomView.findViewById(R.id.tv_my_home_page_manager_head_add_thread);
            TextView forumEditors = (TextView) createdCustomView.findViewById(R.id.tv_my_home_page_manager_head_add_editor);
            LinearLayout bgView = (LinearLayout) createdCustomView.findViewById(R.id.ll_my_home_page_manager_head_content);
            ImageView headbg = (ImageView) createdCustomView.findViewById(R.id.iv_my_home_page_manager_head_background);
            TextView fid = (TextView) createdCustomView.findViewById(R.id.fid);

            // The background is 2px taller than the cell and the content 9dp narrower.
            int padding = ActivityNavigator.dpToPx(activity, 9.0F);
            headbg.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight+2));
            bgView.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth-padding, itemHeight));

            forumName.setText(leftMap.get("name").toString());
            fid.setText(leftMap.get("fid").toString());
            // Zero thread or editor counts are shown in gray.
            if(Integer.parseInt(leftMap.get("logoutthreads").toString())==0){
                forumThreads.setTextColor(activity.getResources().getColor(R.color.System_content_text_gray1));
            }
            if(Integer.parseInt(leftMap.get("logouteditors").toString())==0){
                forumEditors.setTextColor(activity.getResources().getColor(R.color.System_content_text_gray1));
            }

            forumThreads.setText("+"+leftMap.get("logoutthreads"));
            forumEditors.setText("+"+leftMap.get("logouteditors"));

            // If any of the thread, editor or topic counts exceeds 999, both labels drop to 14sp.
            if(Integer.parseInt(leftMap.get("logoutthreads").toString())>999||Integer.parseInt(leftMap.get("logouteditors").toString())>999||Integer.parseInt(leftMap.get("logouttopics").toString())>999){
                forumThreads.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                forumEditors.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }
        return createdCustomView;
    }

    /**
     * Throws IndexOutOfBoundsException when index is past the page's items, including on pages
     * that do not exist.
     */
    private Map<String, Object> getItemMap(int page, int index) {
        return getPageItems(page).get(index);
    }

    public int getExtraCount() {
        return -1;
    }

    public int getViewTypeCount() {
        return -1;
    }

    public int getPageSize(int page) {
        return getPageItems(page).size();
    }

    public GridPage getPage(int page) {
        return pages.get(page);
    }

    /**
     * Swaps the same two positions in the items and in the page's name list, then saves; positions
     * must be valid in both, and the name list has no placeholder slot.
     */
    public void swapItems(int page, int posi1, int posi2) {
        getPage(page).swapItems(posi1, posi2);
        List<String> temp = pageArrays.get(page);
        java.util.Collections.swap(temp, posi1, posi2);
        pageArrays.remove(page);
        pageArrays.add(page, temp);
        saveOrder();
    }

    // 控制项移動方法1：往左移动（往旁边页数移动）
    public void moveItemLeft(int page, int posi) {

        // Page 0 has no left neighbour, so the call does nothing there.
        if ((page - 1) >= 0) {
            GridPage rightPage = getPage(page);
            GridPage leftPage = getPage(page - 1);
            // The card is inserted before the left page's placeholder, matching its name being
            // appended to the end of that page's list.
            Map<String, Object> removeItemData = rightPage.takeItem(posi);
            leftPage.addItem(removeItemData);
            pages.remove(page);
            pages.add(page, rightPage);
            pages.remove(page-1);
            pages.add(page-1, leftPage);

            // 移动之后计数持久化存储起来
            moveItemBetweenPages(page, posi, page-1);

            //偏好设定：若从倒数第二页移走最后一个控制项，该页则消失
            if(page==pageCount-2&&pages.get(pageCount-2).getItems().size()==1){
                // If the card left the second-to-last counted page with only its placeholder, the
                // count drops by one, e.g. pageCount 3 with page 1 emptied gives 2.
                prefs.edit().putInt("pageCount", pageCount-1).apply();
                pageCount = pageCount-1;
            }
        }
    }

    /**
     * Moves the name at posi from page1 to the end of page2, saves the order and refreshes the
     * grid; the move methods update the GridPage items first.
     */
    public void moveItemBetweenPages(int page1, int posi, int page2) {
        List<String> originArray = pageArrays.get(page1);
        List<String> movedArray = pageArrays.get(page2);
        String manpulateString = originArray.get(posi);
        originArray.remove(posi);
        movedArray.add(manpulateString);
        pageArrays.remove(page1);
        pageArrays.add(page1, originArray);
        pageArrays.remove(page2);
        pageArrays.add(page2, movedArray);
        saveOrder();
        gridView.refresh();
    }

    public void moveItemRight(int page, int posi) {
        // Checked against pages.size() rather than pageCount.
        if ((page + 1) < getPageCount()) {
            GridPage leftPage = getPage(page);
            GridPage rightPage = getPage(page + 1);
            Map<String, Object> removeItemData = leftPage.takeItem(posi);
            rightPage.addItem(removeItemData);

            // 移动之后计数持久化存储起来
            moveItemBetweenPages(page, posi, page+1);

            //用户将控制项移动到原本倒数第二页的位置，代表要新建新的一页
            if(page+1==pageCount-1&&rightPage.getItems().size()==2&&pageCount<5){
                // A first card landing on the last counted page (one card plus placeholder) adds a
                // page while fewer than five are counted, e.g. pageCount 2 becomes 3.
                prefs.edit().putInt("pageCount", pageCount+1).apply();
                pageCount = pageCount+1;
            }

        }
    }

    /**
     * Moves at most one empty page, the first found before the last counted page, to the end of
     * the list and returns whether it did.
     */
    public boolean compactEmptyPage() {
        boolean compacted = false;
        boolean isEmpty = false;

        for (int i = 0; i < pageCount-1; i++) {
            // A page is empty when its only item is the placeholder map with no entries.
            if (getPage(i).getItems().size() == 1) {
                Map<String, Object> remainItem = getPage(i).getItems().get(0);
                if (remainItem.size() == 0) {
                    isEmpty = true;
                }
            }
            if (isEmpty) {
                // The page object is reused at the end, and a fresh empty name list is appended so
                // both lists keep the same order.
                GridPage page = pages.get(i);
                pages.remove(i);
                pages.add(page);
                pageArrays.remove(i);//刷新页码存档
                pageArrays.add(new ArrayList<String>());
                pageCount = pageCount-1;
                prefs.edit().putInt("pageCount", pageCount).apply();
                saveOrder();
                compacted = true;
                // Stops after one page, since later indexes have shifted.
                break;
            }
        }
        return compacted;
    }

    /**
     * Deletes the item and its name at the same index and saves; an out-of-range index is printed
     * and ignored.
     */
    public void removeItem(int page, int posi) {
        try {
            getPage(page).deleteItem(posi);
            pageArrays.get(page).remove(posi);
            saveOrder();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getItemViewType(int position) {
        return 0;
    }

    public Object getItem(int page, int index) {
        return getPage(page).getItems().get(index);

    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Per-call references to the views of a full forum card.
     */
    class ForumItemHolder {
        ImageView forumIcon;
        RelativeLayout bgLayout;
        TextView forumName;
        TextView newMessage;
        ImageView levelNum;
        ImageView avatar1;
        ImageView avatar2;
        ImageView avatar3;
        ImageView avatar4;
        RelativeLayout avatarLayout1;
        RelativeLayout avatarLayout2;
        RelativeLayout avatarLayout3;
        RelativeLayout avatarLayout4;
        RelativeLayout newLayout;
        TextView newText;
    }

    /**
     * Height fits the tallest page, not only the requested one: rows of two items with a 12dp gap
     * above, between and below them.
     */
    public int getPageHeight(int page){
        int height = 0;
        try{
            int size = 0;
            size = pages.get(page).getItems().size();

            for(int i=0;i<pages.size();i++)
                size = size<pages.get(i).getItems().size()? pages.get(i).getItems().size():size;

            // Both branches give ceil(size / 2) rows, e.g. 5 items, itemHeight 200 and 12dp as
            // 36px give 3*200 + 4*36 = 744; a missing page yields 0.
            if(size%2==0){
                height = size/2*itemHeight+(size/2+1)*ActivityNavigator.dpToPx(activity, 12.0F);
            }else{
                height = (size+1)/2*itemHeight+((size+1)/2+1)*ActivityNavigator.dpToPx(activity, 12.0F);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return height;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Saved under currentPage, which loadPages reads to choose the page that receives forums
     * missing from the saved order.
     */
    public void saveCurrentPage(){
        prefs.edit().putInt("currentPage", gridView.getCurrentPage()).apply();
    }

    public void selectPage(int page){
        gridView.scrollToPage(page);
    }
}
