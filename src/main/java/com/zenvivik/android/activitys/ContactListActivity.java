/*
 * Shows a paged list of contacts from getPmUserList, with a username filter, and opens a
 * private-letter screen for the tapped contact. Requests run on plain threads and report to
 * messageHandler on the main thread: what is 1, arg1 is 1 for the first page, 2 for a further page
 * or 3 for a failure, and obj holds the JSON array. The handler replaces or extends contacts and
 * the adapter; typing rebuilds the adapter on a filtered copy, which later pages are appended into
 * as well. page and maxPage are written on the worker threads and read by the handler and onLoad.
 */
package com.zenvivik.android.activitys;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.util.JsonUtils;
import com.zenvivik.android.view.PullableListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactListActivity extends BaseActivity implements
        PullableListView.OnLoadListener {

    private EditText searchInput;
    private Button searchButton;
    private ImageView searchBackground;
    private PullableListView contactListView;
    /**
     * Receives results from the worker threads, so list and view changes happen on the main
     * thread.
     */
    private Handler messageHandler;
    private ContactAdapter adapter;
    /**
     * Every contact loaded so far; the search filter always starts from this list.
     */
    private List<Map<String, Object>> contacts;
    /**
     * null until the user first types; afterwards it is the list the search adapter shows.
     */
    private List<Map<String, Object>> filteredContacts;
    private Mresult result = new Mresult();
    private FrameLayout failedView;

    private final String simpleName = getClass().getSimpleName();

    /**
     * Number of pages loaded. Each request fetches page + 1 and advances it only on success, so 0
     * means the next call fetches page 1.
     */
    private int page = 0;
    /**
     * max_page from the last successful reply; 0 puts the footer into its load-error state and,
     * after the first page, stops onLoad from requesting more.
     */
    private int maxPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        setMenuTitle("选择联系人");
        initViews();
    }

    private void initViews() {

        initTitleBar();

        failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);

        searchInput = (EditText) findViewById(R.id.et_contact_list_content);
        searchBackground = (ImageView) findViewById(R.id.iv_feedback_contact_line);
        searchButton = (Button) findViewById(R.id.bt_contact_list_search);
        contactListView = (PullableListView) findViewById(R.id.lv_contact_list);

        contactListView.setOnLoadListener(ContactListActivity.this);

        setEmptyView(this, contactListView, "", "");

        messageHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                // Every message with what == 1 is dispatched by its arg1.
                if (msg.what == 1)

                    if (msg.arg1 == 1) {

                        // The footer follows maxPage: load-error at 0, otherwise loading.
                        if (maxPage == 0)
                            contactListView.showLoadError();
                        else
                            contactListView.showLoading();

                        JSONArray jsonArray = (JSONArray) msg.obj;


                        // arg1 1 replaces contacts and the adapter outright, which also drops any
                        // filtered adapter on screen.
                        contacts = JsonUtils.jsonArrayToList(ContactListActivity.this, jsonArray);
                        adapter = new ContactAdapter(ContactListActivity.this, contacts);


                        contactListView.setAdapter(adapter);

                        adapter.notifyDataSetChanged();

                    } else if (msg.arg1 == 2) {

                        if (maxPage == 0)
                            contactListView.showLoadError();
                        else
                            contactListView.showLoading();


                        JSONArray jsonArray = (JSONArray) msg.obj;


                        List<Map<String, Object>> temp_list = JsonUtils
                                .jsonArrayToList(ContactListActivity.this,
                                        jsonArray);
                        // Appends into contacts, and into the filtered copy a search adapter may be
                        // built on, so notifyDataSetChanged picks up the new rows.
                        if (contacts == null)
                            contacts = new ArrayList<Map<String, Object>>();
                        contacts.addAll(temp_list);
                        if (filteredContacts != null) {
                            // New rows are matched against the current search text, for example
                            // "an" keeps "Dan"; an empty text matches every row.
                            String keyword = searchInput.getText().toString();
                            for (Map<String, Object> map : temp_list) {
                                if (map.get("username").toString().contains(keyword))
                                    filteredContacts.add(map);
                            }
                        }
                        if (adapter == null) {
                            adapter = new ContactAdapter(ContactListActivity.this, contacts);
                            contactListView.setAdapter(adapter);
                        }
                        adapter.notifyDataSetChanged();

                    } else if (msg.arg1 == 3) {

                        // Only a failure before any page has loaded shows the failed view and a
                        // toast; later failures only mark the footer offline.
                        if (page < 1) {
                            showFailedView();

                            showToast(result.getErrstr());

                        }
                        contactListView.setHaveNetState(false);
                    }
            }

        };

        // First request; it does nothing when there is no network.
        requestContacts();


        contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The tag is the contact map stored on the row by ContactAdapter.getView.
                Map<String, Object> map = (Map<String, Object>) view.getTag();

                ActivityNavigator.openPrivateLetter(ContactListActivity.this,
                        (Serializable) map, "ContactListActivity");
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change rebuilds the filtered list and a new adapter, so the list always
                // shows exactly the matching contacts.
                if (searchInput.getText() != null) {
                    String keyword = searchInput.getText().toString();
                    filteredContacts = filterContacts(keyword);
                    adapter = new ContactAdapter(ContactListActivity.this,
                            filteredContacts);
                    contactListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // 根据焦点切换输入框背景和搜索按钮的显示
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    searchBackground
                            .setBackgroundResource(R.drawable.forum_input);
                    searchButton.setVisibility(View.GONE);
                } else {
                    searchBackground
                            .setBackgroundResource(R.drawable.forum_input2);
                    searchButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Case-sensitive substring match on username over the full list; it also stores the result in
     * filteredContacts, and returns an empty list when nothing is loaded yet.
     */
    protected List<Map<String, Object>> filterContacts(String keyword) {
        filteredContacts = new ArrayList<Map<String, Object>>();
        if (contacts == null) {
            return filteredContacts;
        }
        for (int i = 0; i < contacts.size(); i++) {
            Map<String, Object> map = contacts.get(i);
            if (map.get("username").toString().contains(keyword)) {
                filteredContacts.add(map);
            }
        }
        return filteredContacts;

    }

    /**
     * Fetches page + 1 on a worker thread and advances page only on success, reporting with arg1 1
     * so the handler replaces the list.
     */
    private void requestContacts() {

        if (result.checkNetState(ContactListActivity.this)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Message message = messageHandler.obtainMessage();
                    try {
                        JSONObject jsonObject = new ApiClient(
                                ContactListActivity.this).getPmUserList(page + 1);
                        result.setError(jsonObject.getInt("errno"),
                                jsonObject.getString("errstr"));

                        if (!result.isRight()) {
                            message.arg1 = 3;
                        } else {
                            // maxPage is stored before page advances, so the handler already sees
                            // both values of this reply.
                            maxPage = jsonObject.getJSONObject("data").getInt("max_page");
                            message.obj = jsonObject.getJSONObject("data").getJSONArray("userlist");
                            page++;
                            message.arg1 = 1;

                        }

                    } catch (Exception e) {
                        message.arg1 = 3;
                        e.printStackTrace();
                    }

                    finally {
                        // Runs for success, an errno failure and an exception alike, so the
                        // handler always gets exactly one message per request.
                        message.what = 1;
                        message.sendToTarget();
                    }
                }
            }).start();

        }

    }

    @Override
    public void onLoad() {
        // An offline state, or a loaded last page, stops the request. Any other case fetches the
        // next page.
        if (!result.checkNetState(ContactListActivity.this)) {
            showNetworkError(ContactListActivity.this.getApplicationContext());
            contactListView.setHaveNetState(false);
        } else if (page > 0 && maxPage == 0) {
            contactListView.showLoadError();
        } else {
            // Same request as requestContacts, but reported with arg1 2 so the rows are appended
            // instead of replaced.
            contactListView.setHaveNetState(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Message message = messageHandler.obtainMessage();
                    try {

                        JSONObject jsonObject = new ApiClient(
                                ContactListActivity.this).getPmUserList(page + 1);

                        result.setError(jsonObject.getInt("errno"),
                                jsonObject.getString("errstr"));

                        if (!result.isRight()) {
                            message.arg1 = 3;
                            // Logs the server error; this failure leaves page unchanged, so the
                            // next onLoad retries the same page.
                            result.printError("联系人列表  数据错误");
                        } else {
                            message.obj = jsonObject.getJSONObject("data").getJSONArray("userlist");
                            maxPage = jsonObject.getJSONObject("data").getInt("max_page");
                            page++;
                            message.arg1 = 2;
                        }

                    } catch (Exception e) {
                        message.arg1 = 3;
                        e.printStackTrace();

                    } finally {
                        message.what = 1;
                        message.sendToTarget();

                    }

                }
            }).start();
        }
    }

    /**
     * Inflated and wired once; tapping it hides itself and requests page 1 again.
     */
    private void showFailedView() {

        if (failedView.getChildCount() == 0) {
            failedView.addView(LayoutInflater.from(this).inflate(
                    R.layout.empty_view_failed_to_load, null));
            failedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    failedView.setVisibility(View.GONE);
                    page = 0;
                    requestContacts();
                }
            });
        }

        failedView.setVisibility(View.VISIBLE);

    }

    /**
     * Wraps the given list by reference, so rows appended to contacts or filteredContacts appear
     * after notifyDataSetChanged without a new adapter.
     */
    class ContactAdapter extends BaseAdapter {
        private List<Map<String, Object>> contacts;
        private LayoutInflater layoutInflater;

        public ContactAdapter(Context context,
                              List<Map<String, Object>> contacts) {
            this.contacts = contacts;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call, and convertView is not reused.
            convertView = layoutInflater.inflate(R.layout.activity_contact_list_item, null);
            TextView tvContactListItemUsername = (TextView) convertView
                    .findViewById(R.id.tv_contact_list_item_username);
            ImageView ivContactListItemIcon = (ImageView) convertView
                    .findViewById(R.id.iv_contact_list_item_icon);
            tvContactListItemUsername.setText(contacts.get(position)
                    .get("username").toString());
            ImageLoader2.loadImage(contacts.get(position).get("avatar").toString(),
                    ivContactListItemIcon, ContactListActivity.this);

            // The row keeps its contact map as its tag for the item click handler.
            convertView.setTag(contacts.get(position));

            return convertView;
        }

    }

}
