package com.zenvivik.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * Radio group whose RadioButtons may sit at any depth inside it (rows of buttons in nested
 * layouts): checking one unchecks the others and reports its id.
 */
public class RadioGroup extends LinearLayout {
    private OnCheckedChangeListener listener;
    private boolean updating;
    private final CompoundButton.OnCheckedChangeListener buttonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (!isChecked || updating) {
                return;
            }
            updating = true;
            visit(RadioGroup.this, button);
            updating = false;
            if (listener != null) {
                listener.onCheckedChanged(RadioGroup.this, button.getId());
            }
        }
    };

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroup group, int checkedId);
    }

    public RadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        visit(this, null);
    }

    /**
     * With checked null, hooks every RadioButton inside; else unchecks all but checked.
     */
    private void visit(ViewGroup group, CompoundButton checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                if (checked == null) {
                    ((RadioButton) child).setOnCheckedChangeListener(buttonListener);
                } else if (child != checked) {
                    ((RadioButton) child).setChecked(false);
                }
            } else if (child instanceof ViewGroup) {
                visit((ViewGroup) child, checked);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }
}
