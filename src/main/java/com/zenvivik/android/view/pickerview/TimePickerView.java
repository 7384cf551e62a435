package com.zenvivik.android.view.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zenvivik.android.view.wheel.ArrayWheelAdapter2;
import com.zenvivik.android.view.wheel.OnWheelChangedListener;
import com.zenvivik.android.view.wheel.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Date and time picker: one wheel for each of year (1900-2100), month, day, hour, minute and
 * second that setType shows, starting at setDate's value. Submit reports the chosen date; the
 * fields without a wheel keep setDate's value.
 */
public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    // The value of each wheel's first item, its first shown number and its item count.
    private static final int[] BASE = {1900, 0, 1, 0, 0, 0};
    private static final int[] FIRST = {1900, 1, 1, 0, 0, 0};
    private static final int[] COUNT = {201, 12, 31, 24, 60, 60};
    private final TimePickerBuilder builder;
    private final WheelView[] fieldWheels = new WheelView[6];

    public interface OnTimeSelectListener {
        void onTimeSelect(java.util.Date date, View v);
    }

    public static class TimePickerBuilder extends BasePickerView.Builder<TimePickerBuilder> {
        private final OnTimeSelectListener listener;
        private boolean[] type = {true, true, true, false, false, false};
        private String[] labels = {"", "", "", "", "", ""};
        private boolean cyclic, centerLabel = true;
        private Calendar date = Calendar.getInstance();

        public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
            super(context);
            this.listener = listener;
        }

        public TimePickerBuilder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
            outSideCancelable = cancelable;
            return this;
        }

        public TimePickerBuilder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public TimePickerBuilder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            labels = new String[]{year, month, day, hours, mins, seconds};
            return this;
        }

        /**
         * True: each label stands once beside its wheel; false: every item carries it.
         */
        public TimePickerBuilder isCenterLabel(boolean centerLabel) {
            this.centerLabel = centerLabel;
            return this;
        }

        /**
         * True: the picker shows in the middle of the screen instead of at the bottom.
         */
        public TimePickerBuilder isDialog(boolean dialog) {
            dialogStyle = dialog;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }

    private TimePickerView(TimePickerBuilder builder) {
        super(builder);
        this.builder = builder;
        for (int i = 0; i < 6; i++) {
            if (!builder.type[i]) {
                continue;
            }
            fieldWheels[i] = addWheel();
            int count = i == 2 ? builder.date.getActualMaximum(Calendar.DAY_OF_MONTH) : COUNT[i];
            fieldWheels[i].setAdapter(adapter(i, count));
            fieldWheels[i].setCurrentItem(builder.date.get(FIELDS[i]) - BASE[i]);
            if (builder.centerLabel && builder.labels[i].length() > 0) {
                TextView label = new TextView(context);
                label.setText(builder.labels[i]);
                label.setTextColor(builder.centerTextColor);
                label.setTextSize(builder.contentTextSize);
                wheels.addView(label);
            }
            if (i < 2) {
                // The day wheel follows the length of the chosen month.
                fieldWheels[i].addChangeListener(new OnWheelChangedListener() {
                    @Override
                    public void onChanged(WheelView wheel, int oldValue, int newValue) {
                        if (fieldWheels[2] != null) {
                            fieldWheels[2].setAdapter(adapter(2, selected().getActualMaximum(Calendar.DAY_OF_MONTH)));
                            fieldWheels[2].rebuild();
                        }
                    }
                });
            }
        }
    }

    private ArrayWheelAdapter2 adapter(int field, int count) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            items.add(String.format(Locale.US, "%02d", FIRST[field] + i) + (builder.centerLabel ? "" : builder.labels[field]));
        }
        return new ArrayWheelAdapter2(0, count - 1, items, builder.cyclic);
    }

    private Calendar selected() {
        Calendar date = (Calendar) builder.date.clone();
        int day = date.get(Calendar.DAY_OF_MONTH);
        // The day goes in last, so a short month cannot push the date into the next one.
        date.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 6; i++) {
            if (fieldWheels[i] == null) {
                continue;
            }
            if (i == 2) {
                day = fieldWheels[i].getCurrentItem() + 1;
            } else {
                date.set(FIELDS[i], fieldWheels[i].getCurrentItem() + BASE[i]);
            }
        }
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        return date;
    }

    @Override
    void onSubmit(View submit) {
        builder.listener.onTimeSelect(selected().getTime(), submit);
    }
}
