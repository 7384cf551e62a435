/*
 * Builds the phone-number invite screen: a RecyclerView whose TeamInviteAdapter rows sit between a
 * header that imports device contacts and a footer that appends a blank row to
 * activity.selectedContacts. Importing reads contacts on an io thread, stores them in
 * activity.contacts and opens ContactSelectFragment. That fragment writes its picks back into
 * activity.selectedContacts, activity.content and activity.count. When it pops, onHiddenChanged or
 * onStart refreshes the list and shows footLayout. Clicking footLayout sends all numbers with the
 * teamid to inviteUserJoin, and on success resets the shared list and content.
 */
package com.zenvivik.android.team.fragment;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.adapter.TeamInviteAdapter;
import com.zenvivik.android.adapter.headerfooter.HeaderFooterAdapter;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.TeamContacts;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class DefaultFragment extends BaseFragment implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    private TeamBase activity;
    private boolean idle = true;
    public HeaderFooterAdapter adapter;
    private RelativeLayout footLayout;
    private RecyclerView recyclerView;
    private TeamInviteAdapter contactsAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_phone_num_invite_join;
    }

    @Override
    protected void initContent(View view, Bundle savedInstanceState) {
        activity = (TeamBase) getActivity();
        footLayout = (RelativeLayout) view.findViewById(R.id.rl_foot);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, 1, false));
        recyclerView.setItemAnimator(new android.support.v7.widget.DefaultItemAnimator());
        // TeamInviteAdapter receives this fragment as well as the activity. HeaderFooterAdapter
        // wraps it so the header and footer views are placed around its rows.
        contactsAdapter = new TeamInviteAdapter(activity, this);
        adapter = new HeaderFooterAdapter<>(contactsAdapter);
        View headView = LayoutInflater.from(activity).inflate(R.layout.fragment_phone_num_invite_join_head, null);
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Imports at once only if the permission is already held; otherwise the permission
                // flow starts the import later.
                if (checkContactPermission()) importContacts();
            }
        });
        adapter.addHeader(headView);
        View footView = LayoutInflater.from(activity).inflate(R.layout.fragment_phone_num_invite_join_foot, null);
        footView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends an empty TeamContacts so one more row appears. The wrapper adapter is
                // notified because it is the one attached to the RecyclerView.
                activity.selectedContacts.add(new TeamContacts());
                adapter.notifyDataSetChanged();
            }
        });
        adapter.addFooter(footView);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        titleText.setText("手机号添加");
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so lower rows and footLayout
        // stay within the visible area.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hides the keyboard once when a scroll starts from rest. idle blocks repeats
                // during dragging and settling until the list stops again.
                if (newState != RecyclerView.SCROLL_STATE_IDLE && idle) {
                    idle = false;
                    activity.toggleSoftInput(false, titleText);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) idle = true;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // ContactSelectFragment puts new_invite_num when it added at least one new number. The
        // flag is removed after use so a later hide/show does not refresh again.
        if (activity.requestParams.containsKey("new_invite_num")) {
            adapter.notifyDataSetChanged();
            showFooter();
            activity.requestParams.remove("new_invite_num");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        footLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subscription = rx.Observable.fromCallable(new Callable() {
                    @Override
                    public Object call() {
                        return requestData();
                    }

                    public JSONObject requestData() {
                        String phoneNums = "";
                        // Joins every row's number with a trailing comma, e.g. rows 111 and 222
                        // give "111,222,".
                        for (int i = 0; i < activity.selectedContacts.size(); i++)
                            phoneNums += activity.selectedContacts.get(i).getPhoneNum() + ",";
                        // Runs on the io scheduler, so the network call stays off the UI thread;
                        // the result is handled on the main thread below.
                        return new ApiClient(activity).inviteUserJoin(activity.requestParams.get("teamid"), phoneNums);
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        activity.showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            // errno 0 means success; any other value shows errstr. A missing key
                            // throws JSONException, which the catch turns into the network error
                            // message.
                            if (jsonObject.getInt("errno") == 0) {
                                activity.showShortToast(jsonObject.getString("errstr"));
                                hideFooter();
                                activity.selectedContacts.clear();
                                // Clearing content as well as the list lets ContactSelectFragment
                                // add the same numbers again later. It also stops onStart from
                                // showing the footer.
                                activity.content = "";
                                adapter.notifyDataSetChanged();
                                // An empty JSON array string is skipped, so invitelist is set only
                                // when the server returned entries.
                                if (!jsonObject.getString("data").equals("[]"))
                                    activity.requestParams.put("invitelist", jsonObject.getString("data"));
                            } else
                                activity.showToast(jsonObject.getString("errstr"));
                        } catch (Exception e) {
                            activity.showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void goBack() {
        // Resets the shared invite state so the next visit starts empty. activity stays null until
        // initContent assigns it.
        if (activity != null) {
            activity.popFragment();
            activity.toggleSoftInput(false, footLayout);
            activity.content = "";
            activity.selectedContacts.clear();
        }
    }

    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it returns false, and
     * import starts later from onPermissionsGranted(int, List), which checks again.
     */
    private boolean checkContactPermission() {
        boolean hasPermission = true;
        if (!pub.devrel.easypermissions.EasyPermissions.hasPermissions(activity, Manifest.permission.READ_CONTACTS)) {
            hasPermission = false;
            // Runtime permission requests exist only from API 23 (M). Below that, the dialog's
            // button opens the settings screens instead. Request code 1 returns through
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, "允许示例应用访问你的通讯录", 1, Manifest.permission.READ_CONTACTS);
            } else {
                activity.messageDialog = new MessageDialog(activity, new MessageDialog.ButtonListener() {
                    @Override
                    public void onButtonClick(View view) {
                        openMiuiPermissionSettings();
                    }
                }, "无法导入，需要您在设置中去开启", "", "", "去开启");
                activity.messageDialog.show();
            }
        }
        return hasPermission;
    }

    // Tries the MIUI, Meizu and Huawei permission screens in turn, then the app details page
    private void openMiuiPermissionSettings() {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"));
        intent.putExtra("extra_pkgname", activity.getPackageName());
        // Any exception thrown by startActivity(intent) moves on to the next screen:
        // openMeizuPermissionSettings, then openHuaweiPermissionSettings, then the system app
        // details page. The last step has no further fallback.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            openMeizuPermissionSettings();
        }
    }

    private void openMeizuPermissionSettings() {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("packageName", "com.zenvivik.android");
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            openHuaweiPermissionSettings();
        }
    }

    private void openHuaweiPermissionSettings() {
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            intent.setComponent(comp);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            startActivity(buildAppSettingsIntent());
        }
    }

    /**
     * Builds the standard system app details page for this package from a package: URI. It is the
     * final step of the settings fallback chain.
     */
    private Intent buildAppSettingsIntent() {
        final Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        return intent;
    }

    /**
     * Reads contacts off the UI thread with a loading indicator shown; both onNext and onError
     * hide it.
     */
    public void importContacts() {
        activity.showLoading("正在导入");
        subscription = rx.Observable.fromCallable(new Callable() {
            @Override
            public Object call() {
                return readContacts();
            }

            public List<TeamContacts> readContacts() {
                List<TeamContacts> contacts = new ArrayList<TeamContacts>();
                // Queries every contact, then runs one phone query per contact filtered by its
                // _ID, so n contacts cost n+1 queries.
                Uri uri = Uri.parse("content://com.android.contacts/contacts");
                ContentResolver resolver = getContext().getContentResolver();
                Cursor cursor = resolver.query(uri, null, null, null, null);
                // numbers already collected, to skip duplicates
                Hashtable<String, String> phoneNumHash = new Hashtable<String, String>();
                while (cursor.moveToNext()) {
                    String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    Cursor phone = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                    while (phone.moveToNext()) {
                        String phoneNum = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Duplicates are dropped by exact string across all contacts. If two
                        // contacts share "111", only the first contact seen keeps it, while "111"
                        // and "1 11" both stay.
                        if (!phoneNumHash.containsKey(phoneNum)) {
                            phoneNumHash.put(phoneNum, phoneNum);
                            contacts.add(new TeamContacts(contactName, phoneNum));
                        }
                    }
                    phone.close();
                }
                cursor.close();
                // Sorts by TeamContacts' own ordering, which sets the order shown in
                // ContactSelectFragment.
                Collections.sort(contacts);
                return contacts;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<List<TeamContacts>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
                activity.hideLoading();
                activity.showToast("导入失败");
            }

            @Override
            public void onNext(List<TeamContacts> contacts) {
                activity.hideLoading();
                try {
                    // An empty result keeps the user on this screen. Otherwise the list replaces
                    // activity.contacts before ContactSelectFragment is added, since its adapter
                    // reads that field when it is created.
                    if (contacts.size() == 0)
                        activity.showToast("你的通讯录无联系人");
                    else {
                        activity.contacts = contacts;
                        activity.addFragment(new ContactSelectFragment());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // A non-empty content means ContactSelectFragment added numbers that have not been sent or
        // discarded, so the footer is shown and the rows are refreshed.
        if (activity.content.length() > 0) {
            showFooter();
            contactsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Rechecks through checkContactPermission, which returns true now that READ_CONTACTS is
        // held and so starts the import.
        if (checkContactPermission()) importContacts();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    public void showFooter() {
        // The null check covers calls made before initContent has found footLayout.
        if (footLayout != null && !footLayout.isShown())
            footLayout.setVisibility(View.VISIBLE);
    }

    public void hideFooter() {
        if (footLayout != null && footLayout.isShown())
            footLayout.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        if (contactsAdapter != null)
            contactsAdapter.dismissDialog();
        // Resetting count makes the next ContactSelectFragment insert from index 0 again.
        if (activity != null)
            activity.count = 0;
        super.onDestroy();
    }
}
