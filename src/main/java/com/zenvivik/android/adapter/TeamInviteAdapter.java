/*
 * Lists the contacts being invited to a team, reading and editing the TeamBase activity's
 * selectedContacts directly. A contact with an empty phone number appears as an input row where a
 * number can be typed and confirmed; any other contact appears as a text row with a remove button.
 * Confirming or removing a number updates three pieces of activity state together: the list, the
 * comma-joined content string used for duplicate checks, and count, the index where the next
 * confirmed contact is placed. After each change the presenter's adapter is refreshed and its
 * footer is shown or hidden.
 */
package com.zenvivik.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.bean.TeamContacts;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.team.fragment.DefaultFragment;

public class TeamInviteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private TeamBase activity;
    private DefaultFragment presenter;
    private MessageDialog dialog;

    public TeamInviteAdapter() {}

    public TeamInviteAdapter(TeamBase activity, DefaultFragment presenter) {
        this.activity = activity;
        this.presenter = presenter;
    }

    @Override
    public int getItemCount() {
        return activity.selectedContacts.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == 0) {
            View view = LayoutInflater.from(activity).inflate(R.layout.fragment_phone_num_invite_join_item_edit, parent,
                    false);
            viewHolder = new PhoneEditViewHolder(view);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.fragment_phone_num_invite_join_item_text, parent,
                    false);
            viewHolder = new PhoneTextViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // contact and position are captured by the listeners below. The list is rebound after each
        // change made through them.
        final TeamContacts contact = activity.selectedContacts.get(position);

        if (getItemViewType(position) == 0) {
            final PhoneEditViewHolder editHolder = (PhoneEditViewHolder) holder;

            // Only the first row shows a top line, and every row except the last shows a bottom
            // line.
            if (position == 0) {
                editHolder.topLine.setVisibility(View.VISIBLE);
            } else {
                editHolder.topLine.setVisibility(View.GONE);
            }

            if (position == activity.selectedContacts.size() - 1) {
                editHolder.bottomLine.setVisibility(View.GONE);
            } else {
                editHolder.bottomLine.setVisibility(View.VISIBLE);
            }

            editHolder.yesText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Empty input is ignored silently. A non-empty number must pass
                    // ActivityNavigator.isMobileNumber and must not already occur in the
                    // activity's content string, or a toast explains the refusal.
                    String s = editHolder.editText.getText().toString().trim();

                    if (!s.equals("")) {
                        if (ActivityNavigator.isMobileNumber(s)) {
                            if (!activity.content.contains(s)) {
                                activity.content = activity.content + s + ",";
                                contact.setPhoneNum(s);
                                contact.setName("");
                                // The contact, now holding the number and an empty name, moves to
                                // index count, clamped to the shortened list. Example: four rows,
                                // count 3, input row at 3. After removal the size is 3, count is
                                // not above it, so the contact goes back to index 3 and count
                                // becomes 4. A count of 5 would be reset to 2 first.
                                activity.selectedContacts.remove(position);

                                if (activity.count > activity.selectedContacts.size()) {
                                    activity.count = activity.selectedContacts.size() - 1;
                                }

                                if (activity.count < 0) {
                                    activity.count = 0;
                                }

                                activity.selectedContacts.add(activity.count, contact);
                                // The rebind turns the moved contact into a text row, because its
                                // phone number is no longer empty.
                                presenter.adapter.notifyDataSetChanged();
                                activity.count++;
                                presenter.showFooter();
                            } else {
                                activity.showToast("手机号重复");
                            }
                        } else {
                            activity.showToast("手机号格式错误");
                        }
                    }
                }
            });

            // A recycled input row would otherwise keep the previous row's text. Each bind
            // replaces the row's previous watcher with one that has its own hasText flag.
            editHolder.editText.setText("");
            // The field is cleared before the old watcher is detached. That watcher therefore sees
            // the empty text and turns the button gray if it had made it blue.
            if (editHolder.watcher != null) {
                editHolder.editText.removeTextChangedListener(editHolder.watcher);
            }
            editHolder.watcher = new TextWatcher() {
                boolean hasText = false;

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // hasText limits background changes to transitions. The first character turns
                    // the confirm button blue, deleting the last one turns it gray, and other
                    // edits leave it alone.
                    if (editable.length() > 0 && !hasText) {
                        hasText = true;
                        editHolder.yesText.setBackgroundResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
                    } else if (editable.length() == 0 && hasText) {
                        hasText = false;
                        editHolder.yesText.setBackgroundResource(R.drawable.gray_dddddd_radius_10px_rectangle);
                    }
                }
            };
            editHolder.editText.addTextChangedListener(editHolder.watcher);
        } else {
            final PhoneTextViewHolder textHolder = (PhoneTextViewHolder) holder;

            if (position == 0) {
                textHolder.topLine.setVisibility(View.VISIBLE);
            } else {
                textHolder.topLine.setVisibility(View.GONE);
            }

            if (position == activity.selectedContacts.size() - 1) {
                textHolder.bottomLine.setVisibility(View.GONE);
            } else {
                textHolder.bottomLine.setVisibility(View.VISIBLE);
            }

            // A named contact shows its number in brackets after the name. Contacts confirmed
            // through the input row have an empty name, so only the number shows.
            if (!contact.getName().equals("")) {
                textHolder.nameText.setText(contact.getName());
                textHolder.phoneText.setText("(" + contact.getPhoneNum() + ")");
                textHolder.phoneText.setVisibility(View.VISIBLE);
            } else {
                textHolder.phoneText.setVisibility(View.GONE);
                textHolder.nameText.setText(contact.getPhoneNum());
            }

            textHolder.removeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is kept in a field so that dismissDialog can close it. Only the
                    // button with id right removes the contact, and either button closes the
                    // dialog.
                    dialog = new MessageDialog(activity, new MessageDialog.ButtonListener() {
                        @Override
                        public void onButtonClick(View view) {
                            if (view.getId() == R.id.right) {
                                activity.selectedContacts.remove(position);
                                // Drops the number and its trailing comma from content. replaceAll
                                // reads the text as a regular expression, which matches a
                                // digit-only number literally.
                                activity.content = activity.content.replaceAll(contact.getPhoneNum() + ",", "");
                                presenter.adapter.notifyDataSetChanged();
                                activity.count--;

                                // The footer is hidden once content holds no confirmed number.
                                if (activity.content.length() == 0) {
                                    presenter.hideFooter();
                                }
                            }

                            dialog.dismiss();
                        }
                    }, "取消邀请联系人", "", "取消", "确定");
                    dialog.show();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // An empty phone number marks the input row (type 0); every other contact is a text row
        // (type 1).
        return  (activity.selectedContacts.get(position).getPhoneNum().equals("") ? 0 : 1);
    }

    private class PhoneEditViewHolder extends RecyclerView.ViewHolder {
        View topLine;
        View bottomLine;
        TextView yesText;
        EditText editText;
        /**
         * The watcher attached at the last bind, kept so that the next bind can detach it.
         */
        TextWatcher watcher;

        public PhoneEditViewHolder(View view) {
            super(view);

            topLine = view.findViewById(R.id.top_line);
            bottomLine = view.findViewById(R.id.down_line);
            yesText = (TextView) view.findViewById(R.id.yes);
            editText = (EditText) view.findViewById(R.id.edit);
        }
    }

    private class PhoneTextViewHolder extends RecyclerView.ViewHolder {
        View topLine;
        View bottomLine;
        ImageView removeIcon;
        TextView nameText;
        TextView phoneText;

        public PhoneTextViewHolder(View view) {
            super(view);

            topLine = view.findViewById(R.id.top_line);
            bottomLine = view.findViewById(R.id.down_line);
            removeIcon = (ImageView) view.findViewById(R.id.remove);
            nameText = (TextView) view.findViewById(R.id.text);
            phoneText = (TextView) view.findViewById(R.id.right_text);
        }
    }

    /**
     * Closes the remove-confirmation dialog if it is showing and drops the reference. Otherwise it
     * does nothing.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
