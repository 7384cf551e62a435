/*
 * Lets the user tick entries from the contact list that DefaultFragment imported into the
 * activity's contacts field, then copies the ticked ones into the activity's invite list.
 * ContactAdapter draws activity.contacts and flips each row's select flag, keeping this fragment's
 * selectedContacts in step. The back button and the foot button both lead to inviteSelected. That
 * method appends new numbers to activity.content and activity.selectedContacts, advances
 * activity.count, and signals DefaultFragment through the new_invite_num request parameter before
 * popping back. activity.contacts must already be filled when the view is created, because the
 * adapter reads that field directly.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.bean.TeamContacts;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.util.ImageLoader2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ContactSelectFragment extends Fragment {

    private TeamBase activity;
    private ListView listView;
    private ImageView backButton;
    private TextView titleText, footButton;
    private MessageDialog confirmDialog;
    private rx.Subscription subscription;
    /**
     * footActive tracks whether the foot button shows its blue active background. hintShown makes
     * the first back press with nothing selected only show a hint.
     */
    private boolean footActive = false, hintShown = false;
    /**
     * Contacts ticked on this screen, newest first, because the adapter inserts at index 0.
     */
    private List<TeamContacts> selectedContacts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_address_book, container, false);
        activity = (TeamBase) getActivity();
        listView = (ListView) view.findViewById(R.id.lv_list);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        titleText = (TextView) view.findViewById(R.id.tv_title_text);
        footButton = (TextView) view.findViewById(R.id.tv_foot);
        titleText.setText("我的通讯录");
        ContactAdapter adapter = new ContactAdapter();
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, the first back press only shows a toast and the second
                // one leaves. With a selection, a dialog asks whether to add it.
                if (selectedContacts.size() == 0) {
                    if (!hintShown) {
                        hintShown = true;
                        activity.showToast("请选择要添加的联系人");
                    } else
                        activity.popFragment();
                } else {
                    confirmDialog = new MessageDialog(activity, new MessageDialog.ButtonListener() {
                        @Override
                        public void onButtonClick(View view) {
                            // The left button discards the whole imported list before leaving, so
                            // nothing from this import is kept. The right button adds the
                            // selection, and that path pops the fragment itself.
                            if (view.getId() == R.id.left) {
                                activity.contacts.clear();
                                activity.popFragment();
                            } else {
                                inviteSelected();
                            }
                            confirmDialog.dismiss();
                        }
                    }, "添加所选中的联系人", "", "取消", "确定");
                    confirmDialog.show();
                }
            }
        });
        footButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedContacts.size() == 0)
                    activity.showToast("请选择要添加的联系人");
                else
                    inviteSelected();
            }
        });
    }

    /**
     * Both subscribe and observe use the main thread, so compute changes the activity's shared
     * state on the UI thread. Inserting at activity.count puts each new contact right after those
     * added by earlier imports. For example, with count 0 and picks A then B, selectedContacts is
     * [B, A], so B goes to index 0, A goes to index 1, and count ends at 2.
     */
    private void inviteSelected() {
        subscription = rx.Observable.fromCallable(new Callable() {
            @Override
            public Object call() {
                return compute();
            }

            public Boolean compute() {
                boolean hasSelected = false;
                for (TeamContacts item : selectedContacts) {
                    // skip numbers that were already added
                    if (!containsNumber(activity.content, item.getPhoneNum())) {
                        // The trailing comma keeps the format that containsNumber splits on, e.g.
                        // "111,222,".
                        activity.content += item.getPhoneNum() + ",";
                        activity.selectedContacts.add(activity.count, item);
                        activity.count++;
                        hasSelected = true;
                    }
                }
                // True only if at least one number was new, which decides whether DefaultFragment
                // is told to refresh.
                return hasSelected;
            }
        }).subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable throwable) {
            }

            @Override
            public void onNext(Boolean hasSelected) {
                try {
                    // DefaultFragment.onHiddenChanged reads and removes new_invite_num to refresh
                    // its list and show its footer. The pop happens whether or not anything was
                    // new.
                    if (hasSelected) activity.requestParams.put("new_invite_num", "1");
                    activity.popFragment();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Matches each comma-separated entry exactly. "111,222," splits to ["111", "222"] because
     * split drops trailing empty strings, so "22" does not match even though it is a substring.
     */
    private boolean containsNumber(String content, String number) {
        for (String part : content.split(",")) {
            if (part.equals(number)) return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending invite callback from touching the activity after this fragment is
        // destroyed.
        if (subscription != null) subscription.unsubscribe();
    }

    /**
     * Reads activity.contacts on every call instead of holding a copy, so any change to that list
     * shows after notifyDataSetChanged.
     */
    private class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return activity.contacts.size();
        }

        @Override
        public Object getItem(int i) {
            return activity.contacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TeamContacts contact = activity.contacts.get(position);
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_my_address_book_item, null);
                viewHolder.selectView = (ImageView) convertView.findViewById(R.id.select);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.name);
                viewHolder.phoneView = (TextView) convertView.findViewById(R.id.phonenum);
                viewHolder.clickArea = (RelativeLayout) convertView.findViewById(R.id.click);
                viewHolder.lineView = convertView.findViewById(R.id.line);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();
            // Hides the divider on the last row only.
            if (position == activity.contacts.size() - 1) viewHolder.lineView.setVisibility(View.GONE);
            else viewHolder.lineView.setVisibility(View.VISIBLE);
            viewHolder.nameView.setText(contact.getName());
            viewHolder.phoneView.setText(contact.getPhoneNum());
            // A select value of 0 means unticked; any other value shows the ticked icon.
            if (contact.getSelect() == 0)
                ImageLoader2.loadImage(R.drawable.team_contacts_unselected, viewHolder.selectView, activity);
            else
                ImageLoader2.loadImage(R.drawable.team_contacts_selected, viewHolder.selectView, activity);
            // A new listener is set on every bind, so a recycled row always captures its current
            // contact and position.
            viewHolder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contact.getSelect() == 0) {
                        contact.setSelect(1);
                        selectedContacts.add(0, contact);
                    } else {
                        contact.setSelect(0);
                        selectedContacts.remove(contact);
                    }
                    // Removes and reinserts the same object at the same index, so the list ends
                    // unchanged; notifyDataSetChanged then redraws the icon.
                    activity.contacts.remove(position);
                    activity.contacts.add(position, contact);
                    notifyDataSetChanged();
                    // The button turns gray only when the last selection is cleared while it was
                    // active; every other click sets it blue.
                    if (selectedContacts.size() == 0 && footActive) {
                        footActive = false;
                        footButton.setBackgroundResource(R.drawable.gray_cacaca_radius_10px_rectangle);
                    } else {
                        footActive = true;
                        footButton.setBackgroundResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView selectView;
            TextView nameView, phoneView;
            RelativeLayout clickArea;
            View lineView;
        }
    }
}
