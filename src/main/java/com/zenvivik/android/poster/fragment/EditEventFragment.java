/*
 * Collects an event's title, date, time, place, contact, phone and details, lets the user pick one
 * of six backgrounds, and hands the values to the hosting Poster activity to build a preview.
 * initContent resets the shared activity state (calendar, posterParams) and styles the form.
 * onActivityCreated attaches the click handlers and one FieldTextWatcher per field. The watchers
 * keep the detail counter and the preview button's look current. The preview click validates every
 * field and fills poster.posterParams. It then schedules poster.showStylePreview. poster.bgIndex
 * is shared between the adapter and the params as the chosen background.
 */
package com.zenvivik.android.poster.fragment;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.Poster;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.dialog.SelectDateDialog;
import com.zenvivik.android.team.fragment.TextCallback;
import com.zenvivik.android.util.ByteLengthUtil;
import com.zenvivik.android.util.EmojiInputFilter;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.LJustifyTextView;
import com.zenvivik.android.view.pickerview.TimePickerView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EditEventFragment extends com.zenvivik.android.fragment.BaseFragment implements View.OnClickListener, TextCallback
{

    private Poster poster;

    private LJustifyTextView titleLabel;
    private LJustifyTextView dateLabel;
    private LJustifyTextView timeLabel;
    private LJustifyTextView locationLabel;
    private LJustifyTextView nameLabel;
    private LJustifyTextView phoneLabel;

    private EditText titleEdit;
    private TextView dateText;
    private TextView timeText;
    private EditText locationEdit;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText detailEdit;
    private TextView limitText;
    private TextView makeButton;
    private TextView previewButton;
    private RecyclerView bgList;
    private SelectDateDialog datePicker;
    private TimePickerView timePicker;
    private ImageView qrCodeView;
    private TextView myButton;

    /**
     * Tracks only which background the preview button shows; the preview click validates the
     * fields again on its own.
     */
    private boolean previewEnabled = false;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_edit_event;
    }

    @Override
    protected void initContent(View root, Bundle savedInstanceState)
    {
        poster = (Poster) getActivity();

        titleLabel = (LJustifyTextView) root.findViewById(R.id.tv_title);
        dateLabel = (LJustifyTextView) root.findViewById(R.id.tv_date);
        timeLabel = (LJustifyTextView) root.findViewById(R.id.tv_time);
        locationLabel = (LJustifyTextView) root.findViewById(R.id.tv_location);
        nameLabel = (LJustifyTextView) root.findViewById(R.id.tv_name);
        phoneLabel = (LJustifyTextView) root.findViewById(R.id.tv_phone);

        titleEdit = (EditText) root.findViewById(R.id.et_title);
        dateText = (TextView) root.findViewById(R.id.et_date);
        timeText = (TextView) root.findViewById(R.id.et_time);
        locationEdit = (EditText) root.findViewById(R.id.et_location);
        nameEdit = (EditText) root.findViewById(R.id.et_name);
        phoneEdit = (EditText) root.findViewById(R.id.et_phone);
        detailEdit = (EditText) root.findViewById(R.id.et_detail);
        limitText = (TextView) root.findViewById(R.id.tv_limit);
        makeButton = (TextView) root.findViewById(R.id.tv_bc_info_make);
        previewButton = (TextView) root.findViewById(R.id.tv_preview);
        qrCodeView = (ImageView) root.findViewById(R.id.iv_bc_info_qr_code);
        myButton = (TextView) root.findViewById(R.id.my);


        bgList = (RecyclerView) root.findViewById(R.id.rv_bg);
        // The background choices scroll sideways in a single row.
        bgList.setLayoutManager(new LinearLayoutManager(poster, LinearLayoutManager.HORIZONTAL, false));
        bgList.setItemAnimator(new DefaultItemAnimator());
        BackgroundAdapter backgroundAdapter = new BackgroundAdapter();
        bgList.setAdapter(backgroundAdapter);

        styleLabel(titleLabel, "活动名称", R.color.new2black, 15);
        styleLabel(dateLabel, "日期", R.color.new2black, 15);
        styleLabel(timeLabel, "时间", R.color.new2black, 15);
        styleLabel(locationLabel, "活动地点", R.color.new2black, 15);
        styleLabel(nameLabel, "联系人", R.color.new2black, 15);
        styleLabel(phoneLabel, "联系方式", R.color.new2black, 15);

        // One filter array is shared by every editable field, so each of them rejects what
        // EmojiInputFilter filters.
        InputFilter[] inputFilterArr = new InputFilter[]{new EmojiInputFilter()};
        titleEdit.setFilters(inputFilterArr);
        locationEdit.setFilters(inputFilterArr);
        nameEdit.setFilters(inputFilterArr);
        phoneEdit.setFilters(inputFilterArr);
        detailEdit.setFilters(inputFilterArr);
        locationEdit.setSingleLine();

        titleText.setText("发布活动");

        // Each time the content is set up, the shared calendar restarts at the current time, which
        // the time picker then opens on.
        poster.calendar = Calendar.getInstance();

        // Adjust-resize shrinks the window when the keyboard opens, so the lower fields and
        // buttons stay reachable.
        poster.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // posterParams starts empty each time and is only filled by a successful preview click.
        poster.posterParams = new HashMap<>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        dateText.setOnClickListener(this);
        timeText.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        makeButton.setOnClickListener(this);
        qrCodeView.setOnClickListener(this);
        myButton.setOnClickListener(this);

        // Each watcher carries the field name; only "detail" drives the counter, but every watcher
        // updates the preview button.
        titleEdit.addTextChangedListener(new FieldTextWatcher("title"));
        dateText.addTextChangedListener(new FieldTextWatcher("date"));
        timeText.addTextChangedListener(new FieldTextWatcher("time"));
        locationEdit.addTextChangedListener(new FieldTextWatcher("location"));
        nameEdit.addTextChangedListener(new FieldTextWatcher("name"));
        phoneEdit.addTextChangedListener(new FieldTextWatcher("phone"));
        detailEdit.addTextChangedListener(new FieldTextWatcher("detail"));
    }

    /**
     * Any character counts, including spaces, so a field holding only whitespace passes.
     */
    private boolean hasText(TextView view)
    {
        return view.getText().toString().length() > 0;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.et_date:
                // The date dialog is built once, seeded with the date text shown at that moment;
                // later taps reuse the same dialog, whose result comes back through onResult.
                if (datePicker == null)
                    datePicker = new SelectDateDialog(poster, this, "发布活动", dateText.getText().toString().equals("") ? "" : dateText.getText().toString());
                datePicker.show();
                break;
            case R.id.et_time:
                // The time picker is rebuilt on every tap, so it always opens on poster.calendar,
                // which holds the last picked time.
                timePicker = new TimePickerView.TimePickerBuilder(poster, new TimePickerView.OnTimeSelectListener()
                {
                    @Override
                    public void onTimeSelect(Date date, View v)
                    {
                        timeText.setText(formatTime(date));
                        // Storing the picked time in the calendar makes the next picker open on
                        // it.
                        poster.calendar.setTime(date);
                    }
                })
                        //年月日时分秒 的显示与否
                        .setType(new boolean[]{false, false, false, true, true, false})
                        .setCancelText("取消")
                        .setSubmitText("确定")
                        .setSubmitCancelSize(15)
                        .setContentTextSize(15)
                        .setTitleSize(15)
                        .setTitleText("选择时间")
                        .setOutSideCancelable(true)
                        .isCyclic(true)
                        .setTitleColor(ContextCompat.getColor(poster, com.zenvivik.android.R.color.new3black))
                        .setSubmitColor(ContextCompat.getColor(poster, com.zenvivik.android.R.color.newblue))
                        .setCancelColor(ContextCompat.getColor(poster, com.zenvivik.android.R.color.changgray))
                        .setTitleBgColor(ContextCompat.getColor(poster, com.zenvivik.android.R.color.white))
                        .setBgColor(ContextCompat.getColor(poster, com.zenvivik.android.R.color.white))
                        .setDividerColor(ContextCompat.getColor(poster, com.zenvivik.android.R.color.newline))
                        .setCenterTextColor(ContextCompat.getColor(poster, com.zenvivik.android.R.color.new3black))
                        .setOuterTextColor(ContextCompat.getColor(poster, com.zenvivik.android.R.color.new3black99))
                        .setDate(poster.calendar)
                        .setLabel("年", "月", "日", "时", "分钟", "秒")
                        .isCenterLabel(false)
                        .isDialog(true)
                        .build();
                timePicker.show();
                break;
            case R.id.iv_bc_info_qr_code:
                poster.openImagePicker();
                break;
            case R.id.tv_bc_info_make:
                poster.toggleSoftInput(false, makeButton);
                poster.showSaveDialog();
                break;
            case R.id.my:
                poster.toggleSoftInput(false, makeButton);
                poster.showFragment(new MyEventPosterFragment());
                break;
            case R.id.tv_preview:
                // poster.ready blocks repeated previews; it is cleared below once validation
                // passes, and nothing in this class sets it back to true.
                if (poster.ready)
                {
                    // Fields are checked in form order, and only the first empty one gets a toast,
                    // so the user fixes one field at a time.
                    if (!hasText(titleEdit))
                    {
                        poster.showToast("请添加活动名称");
                        return;
                    }
                    if (!hasText(dateText))
                    {
                        poster.showToast("请选择日期");
                        return;
                    }
                    if (!hasText(timeText))
                    {
                        poster.showToast("请选择时间");
                        return;
                    }
                    if (!hasText(locationEdit))
                    {
                        poster.showToast("请添加地点");
                        return;
                    }
                    if (!hasText(nameEdit))
                    {
                        poster.showToast("请添加联系人");
                        return;
                    }
                    if (!hasText(phoneEdit))
                    {
                        poster.showToast("请添加联系方式");
                        return;
                    }
                    if (!hasText(detailEdit))
                    {
                        poster.showToast("请添加活动详情");
                        return;
                    }
                    // The limits count GBK bytes, where a Chinese character takes two, so 30 bytes
                    // allow 15 such characters and 200 bytes allow 100.
                    if (ByteLengthUtil.getGbkLength(titleEdit.getText()) > 30)
                    {
                        poster.showToast("活动名称不能超过15个字");
                        return;
                    }
                    if (ByteLengthUtil.getGbkLength(detailEdit.getText()) > 200)
                    {
                        poster.showToast("活动详情不能超过100个字");
                        return;
                    }
                    // Cleared only after every check passes, so a failed validation leaves the
                    // button usable.
                    poster.ready = false;
                    poster.toggleSoftInput(false, titleText);
                    String timestamp = "";
                    try
                    {
                        // Date and time are joined as "yyyy-MM-dd HH:mm" and turned into epoch
                        // seconds. If parsing fails, the exception is printed and "time" is still
                        // sent as an empty string.
                        timestamp = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(dateText.getText().toString() + " " + timeText.getText().toString()).getTime() / 1000l);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Every value goes in as a String under the keys the poster request expects;
                    // the date and time texts are also sent raw beside the parsed timestamp.
                    poster.posterParams.put("name", titleEdit.getText().toString());
					poster.posterParams.put("place", locationEdit.getText().toString());
					poster.posterParams.put("contacts", nameEdit.getText().toString());
					poster.posterParams.put("telphone", phoneEdit.getText().toString());
					poster.posterParams.put("description", detailEdit.getText().toString());
					poster.posterParams.put("selectdate", dateText.getText().toString());
					poster.posterParams.put("selecttime", timeText.getText().toString());
					poster.posterParams.put("time", timestamp);

                    // The adapter indexes backgrounds from 0, while imgid runs from 1 to 6.
                    poster.posterParams.put("imgid", String.valueOf(poster.bgIndex + 1));

                    // The preview is shown 500 ms later, on the time view's handler, and any
                    // exception it throws is printed rather than passed on.
                    timeText.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                poster.showStylePreview();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }, 500l);
                }
                break;
            default:
                break;
        }
    }

    public void clearForm()
    {
        titleEdit.setText("");
        dateText.setText("");
        timeText.setText("");
        locationEdit.setText("");
        nameEdit.setText("");
        phoneEdit.setText("");
        detailEdit.setText("");
        // The placeholder is requested for the image view before the shared bitmap is recycled and
        // dropped, so the view is not left pointing at a recycled bitmap.
        if (poster.cropBitmap != null)
        {
            ImageLoader2.loadImage(R.drawable.bussiness_card_info_add_line, qrCodeView, poster);
            poster.cropBitmap.recycle();
            poster.cropBitmap = null;
        }
    }


    private class BackgroundAdapter extends RecyclerView.Adapter
    {

        /**
         * Holds 1 at the selected background's position and 0 everywhere else; its size is the
         * item count.
         */
        private List<Integer> selectedFlags = new ArrayList<>();

        private BackgroundAdapter()
        {
            // Six entries with position 0 selected, matching the six drawables in bindBackground.
            for (int i = 0; i < 6; i++)
            {
                if (i == 0)
                    selectedFlags.add(1);
                else
                    selectedFlags.add(0);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            return inflateHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            bindBackground((BackgroundHolder) viewHolder, position);
        }

        public BackgroundHolder inflateHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(poster).inflate(R.layout.fragment_edit_event_bg_item, parent, false);
            return new BackgroundHolder(view);
        }

        public void bindBackground(BackgroundHolder holder, final int position)
        {
            // The selected item shows its line and icon and gets 2 dp rounded corners; the others
            // are square.
            if (selectedFlags.get(position) == 1)
            {
                holder.selectLine.setVisibility(View.VISIBLE);
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.bgImage.setCornerRadius(ActivityNavigator.dpToPx(poster, 2.0F));
            }
            else
            {
                holder.selectLine.setVisibility(View.GONE);
                holder.selectIcon.setVisibility(View.GONE);
                holder.bgImage.setCornerRadius(0f);
            }
            // Only the last item shows its right spacer, which pads the end of the row.
            if (position == getItemCount() - 1)
                holder.rightView.setVisibility(View.VISIBLE);
            else
                holder.rightView.setVisibility(View.GONE);
            // Positions 0 to 5 map to the six small background drawables; any other position loads
            // nothing.
            switch (position)
            {
                case 0:
                    ImageLoader2.loadImage(R.drawable.edit_event_small_bg_1, holder.bgImage, poster);
                    break;
                case 1:
                    ImageLoader2.loadImage(R.drawable.edit_event_small_bg_2, holder.bgImage, poster);
                    break;
                case 2:
                    ImageLoader2.loadImage(R.drawable.edit_event_small_bg_3, holder.bgImage, poster);
                    break;
                case 3:
                    ImageLoader2.loadImage(R.drawable.edit_event_small_bg_4, holder.bgImage, poster);
                    break;
                case 4:
                    ImageLoader2.loadImage(R.drawable.edit_event_small_bg_5, holder.bgImage, poster);
                    break;
                case 5:
                    ImageLoader2.loadImage(R.drawable.edit_event_small_bg_6, holder.bgImage, poster);
                    break;
                default:
                    break;
            }
            holder.bgImage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Clearing the flag at poster.bgIndex assumes that index is the one flagged
                    // now. The full refresh then rebinds every item, so the old choice loses its
                    // marks and the new one gains them.
                    selectedFlags.set(poster.bgIndex, 0);
                    selectedFlags.set(position, 1);
                    poster.bgIndex = position;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return selectedFlags.size();
        }

        class BackgroundHolder extends RecyclerView.ViewHolder
        {

            RoundedImageView bgImage;
            ImageView selectLine;
            ImageView selectIcon;
            View leftView;
            View rightView;

            public BackgroundHolder(View root)
            {
                super(root);
                bgImage = (RoundedImageView) root.findViewById(R.id.bg);
                selectLine = (ImageView) root.findViewById(R.id.select_line);
                selectIcon = (ImageView) root.findViewById(R.id.select_icon);
                leftView = root.findViewById(R.id.left);
                rightView = root.findViewById(R.id.right);
            }
        }
    }

    private class FieldTextWatcher implements TextWatcher
    {

        /**
         * Remembers whether the counter is already red, so its colour changes only when the
         * 200-byte limit is crossed.
         */
        private boolean overLimit = false;
        String fieldName;

        private FieldTextWatcher(String fieldName)
        {
            this.fieldName = fieldName;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            // This is measured in GBK bytes, not characters; for example, five Chinese characters
            // give 10.
            int length = ByteLengthUtil.getGbkLength(editable);
            switch (fieldName)
            {
                case "title":
                    break;
                case "date":
                    break;
                case "time":
                    break;
                case "location":
                    break;
                case "name":
                    break;
                case "phone":
                    break;
                case "detail":
                    // the counter shows half the byte length, rounded up
                    if (!overLimit && length > 200)
                    {
                        limitText.setTextColor(ContextCompat.getColor(poster, R.color.newred));
                        overLimit = true;
                    }
                    else if (overLimit && length <= 200)
                    {
                        limitText.setTextColor(ContextCompat.getColor(poster, R.color.changgray));
                        overLimit = false;
                    }
                    // For example, 201 bytes turn the counter red and show 101/100字, 7 bytes show
                    // 4/100字, and 0 shows 0/100字.
                    if (length % 2 != 0)
                        limitText.setText(new StringBuilder(String.valueOf(++length / 2)).append("/100字"));
                    else if (length == 0)
                        limitText.setText("0/100字");
                    else
                        limitText.setText(new StringBuilder(String.valueOf(length / 2)).append("/100字"));
                    break;
                default:
                    break;
            }
            // Re-checked only when this field goes from empty to filled, or back to empty, while
            // the state could change. Example: the button turns blue once the last empty field
            // gets its first character.
            if (editable.length() > 0 && !previewEnabled)
            {
                if (hasText(titleEdit) && hasText(dateText) && hasText(timeText)
                        && hasText(locationEdit) && hasText(nameEdit) && hasText(phoneEdit) && hasText(detailEdit))
                {
                    previewButton.setBackgroundResource(R.drawable.blue_6c9ed6_radius_10px_rectangle);
                    previewEnabled = true;
                }
            }
            else if (editable.length() == 0 && previewEnabled)
            {
                if (!hasText(titleEdit) || !hasText(dateText) || !hasText(timeText)
                        || !hasText(locationEdit) || !hasText(nameEdit) || !hasText(phoneEdit) || !hasText(detailEdit))
                {
                    previewButton.setBackgroundResource(R.drawable.gray_c2c2c2_radius_10px_rectangle);
                    previewEnabled = false;
                }
            }
        }
    }

    /**
     * Gives the 24-hour "HH:mm" form that the timestamp parse in the preview click expects.
     */
    private String formatTime(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        return format.format(date);
    }

    private void styleLabel(LJustifyTextView label, String text, int colorId, float textSize)
    {
        label.setText(text);
        label.setTextColor(ContextCompat.getColor(poster, colorId));
        label.setTextSize(textSize);
    }

    @Override
    protected void goBack()
    {
        if (poster != null)
            poster.popFragment();
    }

    /**
     * Receives the chosen date from the date dialog. Setting the text also fires the "date"
     * watcher, which updates the preview button.
     */
    @Override
    public void onResult(String dateString)
    {
        dateText.setText(dateString);
    }

    /**
     * The date dialog is passed to the activity for dismissal before the fragment goes away.
     */
    @Override
    public void onDestroy()
    {
        poster.dismissDialog(datePicker);
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean more)
    {
        super.onHiddenChanged(more);
        // When the fragment is shown again and poster.paid is set, the form and the picked image
        // are cleared. paid is then reset, so the next return keeps the entries.
        if (!more && poster.paid)
        {
            detailEdit.setText("");
            locationEdit.setText("");
            nameEdit.setText("");
            phoneEdit.setText("");
            titleEdit.setText("");
            timeText.setText("");
            dateText.setText("");
            if (poster.cropBitmap != null)
            {
                ImageLoader2.loadImage(R.drawable.bussiness_card_info_add_line, qrCodeView, poster);
                poster.cropBitmap.recycle();
                poster.cropBitmap = null;
            }
            poster.paid = false;
        }
    }

    /**
     * Shows the current poster.cropBitmap as it is, without a null check or copy.
     */
    public void showQrCode()
    {
        qrCodeView.setImageBitmap(poster.cropBitmap);
    }
}
