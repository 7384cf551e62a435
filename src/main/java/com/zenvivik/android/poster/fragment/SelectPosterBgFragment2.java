/*
 * Shows a sticky-header list of poster background sections, built either from the list cached in
 * the activity's preferences or from pages fetched from the server. initContent picks the source
 * by comparing the stored lastimglisttime with poster.headline. Both paths parse off the main
 * thread with RxJava and hand the sections to a SelectPosterBgAdapter on the main thread. Section
 * 0 holds the user's own image library, which onHiddenChanged extends with a newly supplied image.
 * onDestroy writes the adapter's sections and the headline back to preferences, so the next visit
 * with the same headline reads the cache instead of the network.
 */
package com.zenvivik.android.poster.fragment;

import android.os.Bundle;
import android.view.View;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.adapter.SelectPosterBgAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.fragment.BaseFragment;
import com.zenvivik.android.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SelectPosterBgFragment2 extends BaseFragment
{
    private StickyListHeadersListView listView;
    private SelectPosterBgAdapter adapter;

    private MessageDialog bgSelector;
    private Poster poster;
    /**
     * Number of the last page requested; 0 means nothing has been fetched yet. fetchImageList
     * increments it before each request, so onNext sees 1 after the first fetch and builds a new
     * adapter, and appends for any higher value.
     */
    private int page = 0;
    /**
     * Page count taken from data.max_page of the last response that carried one; stays 0
     * otherwise.
     */
    private int maxPage = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_poster_bg;
    }

    @Override
    protected void initContent(View view, Bundle b){
        // The host must be the Poster activity; any other host makes this cast throw
        // ClassCastException.
        poster = (Poster)getActivity();
        listView = (StickyListHeadersListView) view.findViewById(R.id.list_view);
        titleText.setText("选择海报背景");

        // A cached list is reused only when it was saved under the same headline. With nothing
        // saved, the "-1" default is compared instead, so the fetch path runs unless the headline
        // is itself "-1".
        if(!poster.prefs.getString("lastimglisttime", "-1").equals(poster.headline)) {
            fetchImageList();
        } else {
            loadCachedList();
        }
    }

    private void loadCachedList() {
        // Parses the cached JSON array of sections on the io scheduler and delivers the list on
        // the main thread; a JSONException from an empty or malformed cache string goes to
        // onError.
        subscription = rx.Observable.fromCallable(new Callable<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> call() throws JSONException {
                return buildImageList();
            }

            public List<Map<String, Object>> buildImageList() throws JSONException {
                return JsonUtils.jsonArrayToList(
                        poster,
                        new JSONArray(poster.prefs.getString("cacheimglist", "")));
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<List<Map<String, Object>>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(List<Map<String, Object>> items) {
                try {
                    if(items != null) {
                        // The cached list gets a fresh adapter; page is not touched, so it stays 0
                        // on this path.
                        adapter = new SelectPosterBgAdapter(poster, items, bgSelector);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    } else {
                        poster.showDefaultNetworkError();
                    }
                } catch (Exception e) {
                    poster.showDefaultNetworkError();
                    e.printStackTrace();
                }
            }
        });
    }

    private void fetchImageList() {
        // Each call builds one page of sections in the background; the call made while page is 0
        // also puts the library section first.
        subscription = rx.Observable.fromCallable(new Callable<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> call() throws JSONException {
                return buildImagePage();
            }

            public List<Map<String, Object>> buildImagePage() throws JSONException {
                List<Map<String, Object>> items = new ArrayList<>();

                // the first section is the user's own image library, taken from the cache or created empty
                if (page == 0) {
                    String cachemyimglist = poster.prefs.getString("cachemyimglist", "");
                    Map<String, Object> item = new HashMap<>();
                    // With no cached library, a placeholder section is made with tagsid "0" and a
                    // single entry whose coverimg is "first". Its imglist is stored as JSON text,
                    // the form onHiddenChanged later parses.
                    if (cachemyimglist.equals("")) {
                        item.put("tagsid", "0");
                        item.put("name", "我的图片库");
                        JSONArray imgListArr = new JSONArray();
                        JSONObject first = new JSONObject();
                        first.put("imgid", "0");
                        first.put("coverimg", "first");
                        first.put("tagsid", "0");
                        imgListArr.put(first);
                        item.put("imglist", imgListArr.toString());
                    } else {
                        item = JsonUtils.jsonObjectToMap(poster,
                                new JSONObject(cachemyimglist));
                    }
                    items.add(0, item);
                }

                // page is incremented before the request, so the first call asks for page 1, the
                // next for page 2.
                JSONObject json = new ApiClient(poster).getMorningImgList(++page);
                // Responses with two or fewer top-level keys are ignored. The list then holds only
                // the library section on the first page, or is empty on later pages.
                if (json != null && json.length() > 2) {
                    // maxPage is recorded from data before errno decides whether the sections are
                    // used.
                    maxPage = json.getJSONObject("data").getInt("max_page");
                    if (json.getInt("errno") == 0) {
                        JSONArray arr = json.getJSONObject("data").getJSONArray("tagslist");
                        List<Map<String, Object>> curItems = JsonUtils.jsonArrayToList(poster, arr);
                        // On the first page the fetched sections come after the library section at
                        // index 0. A later page's sections go to the adapter in onNext.
                        items.addAll(curItems);
                    }
                }

                return items;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<List<Map<String, Object>>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                poster.showDefaultNetworkError();
                e.printStackTrace();
            }

            @Override
            public void onNext(List<Map<String, Object>> items) {
                try {
                    if(items != null) {
                        // page was already incremented in the background, so 1 here means the
                        // first page has arrived and the adapter is created.
                        if(page == 1) {
                            adapter = new SelectPosterBgAdapter(poster, items, bgSelector);
                            listView.setAdapter(adapter);
                        } else {
                            // On the main thread, where the list view reads the adapter's list.
                            adapter.appendItems(items);
                        }
                        adapter.notifyDataSetChanged();
                        if(maxPage == 1) {
                            fetchImageList();
                        }
                    } else {
                        poster.showDefaultNetworkError();
                    }
                } catch (Exception e) {
                    poster.showDefaultNetworkError();
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void goBack() {
        if(poster != null) {
            poster.popFragment();
        }
    }

    /**
     * Persists the adapter's sections for the cache path: element 0 as cachemyimglist, the whole
     * list as cacheimglist, and the current headline as lastimglisttime, which makes initContent
     * choose loadCachedList next time. Does nothing before an adapter exists.
     */
    private void saveSelection()
    {
        if(adapter != null) {
            List<Map<String, Object>> result = adapter.getItems();
            if (result != null) {
                poster.prefs.edit()
                        .putString("cachemyimglist",
                                String.valueOf(JsonUtils.mapToJsonObject(poster, result.get(0))))
                        .putString("cacheimglist",
                                String.valueOf(JsonUtils.listToJsonArray(poster, result)))
                        .putString("lastimglisttime", poster.headline)
                        .apply();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Saving runs first so the list as it stands, including any image added in
        // onHiddenChanged, is written before the fragment goes away.
        saveSelection();
        poster.dismissDialog(bgSelector);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean isVisible)
    {
        super.onHiddenChanged(isVisible);
        if(!isVisible) {
            // This runs only when the fragment is shown again and avatarUrl holds an image. The URL
            // is appended to the library section as both imgid and coverimg, with tagsid "0".
            if(!poster.avatarUrl.equals("")) {
                try {
                    List<Map<String, Object>> items = adapter.getItems();
                    Map<String, Object> map = items.get(0);
                    // The entry may be JSON text (from the placeholder or the cache) or a
                    // JSONArray put by an earlier pass here; toString yields JSON text in both
                    // cases.
                    JSONArray arr = new JSONArray(map.get("imglist").toString());
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("imgid", poster.avatarUrl);
                    jsonObj.put("coverimg", poster.avatarUrl);
                    jsonObj.put("tagsid", "0");
                    arr.put(jsonObj);
                    map.put("imglist", arr);
                    items.set(0, map);
                    adapter.setItems(items);
                    // The new image becomes the selection: its URL goes into qrCodeUrl and
                    // shareUrl and is saved as selectimgid, while userPhone carries the library's
                    // tagsid "0" and is saved as selecttagsid.
                    poster.qrCodeUrl = poster.avatarUrl;
                    poster.userPhone = "0";
                    poster.shareUrl = poster.avatarUrl;
                    poster.prefs.edit()
                            .putString("selectimgid", poster.qrCodeUrl)
                            .putString("selecttagsid", poster.userPhone)
                            .apply();
                    // Clearing avatarUrl keeps the same image from being appended again the next
                    // time the fragment is shown.
                    poster.avatarUrl = "";
                    poster.popFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
