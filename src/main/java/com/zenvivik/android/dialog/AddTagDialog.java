/*
 * Shows a tag-entry dialog whose text field is checked by a TextWatcher on every edit. The watcher
 * strips characters other than Latin letters, digits and the U+4E00–U+9FA5 range. It rolls the
 * field back to the last accepted text once the count from ByteLengthUtil.getGbkLength passes 20,
 * and it recolors the confirm text when the field turns empty or non-empty. Clicks on the confirm
 * and left views go to the ItemClickListener, which can read getInputText and call showError.
 * Dismissing empties the field, so the dialog reopens blank.
 */
package com.zenvivik.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.util.ByteLengthUtil;
import com.zenvivik.android.util.EmojiInputFilter;
import com.zenvivik.android.util.TextInputFilter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddTagDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private EditText editText;
    private TextView confirmButton;
    private TextView errorText;
    /**
     * Whether the field was non-empty at the last edit, so the confirm color is set only when the
     * field changes between empty and non-empty, not on every keystroke.
     */
    private boolean hasInput = false;

    private ItemClickListener listener;

    public AddTagDialog(Context context, ItemClickListener listener) {
        super(context, R.style.ForumDetailDialog);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Both the right_click and left views land here, and the listener tells them apart by the
        // view passed in.
        listener.onItemClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_tag);
        editText = (EditText) findViewById(R.id.edit);
        confirmButton = (TextView) findViewById(R.id.right);
        errorText = (TextView) findViewById(R.id.error);
        InputFilter inputFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String speChat = "\"～[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
                Pattern pattern = Pattern.compile(speChat);
                Matcher matcher = pattern.matcher(source.toString());
                if (matcher.find()) {
                    return "";
                } else {
                    return source;
                }
            }
        };
        //设置Edittext的filter
        editText.setFilters(new InputFilter[]{
                new EmojiInputFilter(),
                new TextInputFilter()
        });
        editText.addTextChangedListener(new TextWatcher() {
            // Most recent text whose GBK count was 20 or less; it is restored when an edit goes
            // over.
            String lastCommon = "";
            boolean maxReached = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs before every afterTextChanged, so that method always starts with maxReached
                // true.
                maxReached = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit hides an error shown by showError.
                if (errorText.isShown()) {
                    errorText.setVisibility(View.GONE);
                }
                String cleaned = editable.toString().replaceAll("[^a-zA-Z0-9\u4E00-\u9FA5]", "");
                if (!cleaned.equals(editable.toString())) {
                    // Replacing the text fires this watcher again with the cleaned value, and that
                    // pass runs the checks below, so this pass stops here; e.g. typing "a b!"
                    // leaves "ab".
                    editable.replace(0, editable.length(), cleaned);
                    return;
                }
                if (hasInput && editable.length() == 0) {
                    hasInput = false;
                    confirmButton.setTextColor(ContextCompat.getColor(context, R.color.changgray));
                } else if (!hasInput && editable.length() > 0) {
                    hasInput = true;
                    confirmButton.setTextColor(ContextCompat.getColor(context, R.color.newblue));
                }
                int count = ByteLengthUtil.getGbkLength(editText.getText());
                // Since maxReached arrives true, this only clears it when the count is 20 or less;
                // e.g. a count of 21 keeps it true and the edit is reverted, while a count of 20
                // is accepted.
                if(count > 20 && !maxReached){
                    maxReached = true;
                }else if(maxReached && count < 21){
                    maxReached = false;
                }
                if (maxReached) {
                    // setText re-enters the watcher with lastCommon, which passes the checks and
                    // clears maxReached; the cursor is then put at its end.
                    editText.setText(lastCommon);
                    editText.setSelection(lastCommon.length());
                } else {
                    lastCommon = editable.toString();
                }
            }
        });

        findViewById(R.id.right_click).setOnClickListener(this);
        findViewById(R.id.left).setOnClickListener(this);
    }

    public void showError() {
        errorText.setVisibility(View.VISIBLE);
    }

    public String getInputText() {
        return editText.getText().toString();
    }

    @Override
    public void dismiss() {
        // editText is only assigned in onCreate, so it is null if the dialog is dismissed before
        // it was ever shown; clearing the text also runs the watcher, which grays the confirm text
        // again.
        if (editText != null) {
            editText.setText("");
        }
        super.dismiss();
    }


    public interface ItemClickListener {
        public void onItemClick(android.view.View v);
    }
}
