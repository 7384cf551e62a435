/*
 * Creates a new question topic or edits an existing one on BaseDraftFragment's HTML editor, with
 * the TeamBase activity's requestParams as shared state. A topicid key selects edit mode: the
 * stored title and HTML message are loaded, jpg image tags are normalised to one following line
 * break, and images are fetched with Glide into drawables that fill in later. Send is enabled only
 * while the title is non-empty. buildPostJson calls sendTopic or updateTopic and writes the title
 * and message back into requestParams.
 */
package com.zenvivik.android.team.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.util.EmojiInputFilter;

import org.json.JSONObject;

public class TopicEditFragment extends BaseDraftFragment {
    private EditText titleEdit;
    /**
     * Copy of titleEdit's text kept by the watcher below; it is not the inherited titleText header
     * view.
     */
    private String titleText2 = "";
    private TeamBase activity;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_send_topic;
    }

    @Override
    protected void onViewCreatedExtra(View view, Bundle savedInstanceState) {
        activity = (TeamBase) getActivity();
        setHtmlMode(true);
        initViews(view, activity);
        setTeam(activity);


        // Only the presence of isMarketingClass is checked here; buildPostJson sends the classid
        // value in its place.
        if (activity.requestParams.containsKey("isMarketingClass")) {
            titleText.setText("向小雅老师提问");
        } else {
            titleText.setText("发问答");
        }
        EmojiInputFilter inputFilter = new EmojiInputFilter();
        titleEdit = (EditText) view.findViewById(R.id.title);
        // setFilters replaces any filters the field already had with just the emoji filter.
        titleEdit.setFilters(new InputFilter[]{inputFilter});
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit copies the text and re-evaluates the send button.
                titleText2 = s.toString();
                onContentChanged();
            }
        });

        // Edit mode overrides the header chosen above.
        if (activity.requestParams.containsKey("topicid")) {
            titleText.setText("编辑问答");
            titleEdit.setText(activity.requestParams.get("title"));
            // The replacements run in order and leave one <br> after each jpg tag. Example: a.jpg"
            // alt=""> becomes a.jpg"><br> in the first step, the third step turns that into
            // a.jpg"><br><br>, and the fourth collapses it back to a.jpg"><br>.
            String messageContent = activity.requestParams.get("message")
                    .replaceAll("jpg\\\" alt=\\\"\\\">", "jpg\"><br>")
                    .replaceAll("jpg\\\" alt=\\\"\\\"><br><br>", "jpg\"><br>")
                    .replaceAll("jpg\">", "jpg\"><br>")
                    .replaceAll("jpg\"><br><br>", "jpg\"><br>")
                    .replaceAll("jpg\"/>", "jpg\"/><br>")
                    .replaceAll("jpg\"/><br><br>", "jpg\"/><br>");
            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    // Html.fromHtml needs a drawable at once, so an empty LevelListDrawable is
                    // returned and filled when Glide delivers the bitmap.
                    final LevelListDrawable drawable = new LevelListDrawable();
                    SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            BitmapDrawable mDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                            drawable.addLevel(1, 1, mDrawable);
                            // Bounds come from the activity's imageWidth and imageHeight, not from
                            // the bitmap's own size.
                            drawable.setBounds(0, 0, activity.imageWidth, activity.imageHeight);
                            drawable.setLevel(1);
                            messageEdit.invalidate();
                            // Setting the text to itself makes the editor lay out the spans again
                            // so the resized drawable appears.
                            messageEdit.setText(messageEdit.getText());
                        }
                    };
                    Glide
                            .with(activity)
                            .load(source)
                            .asBitmap()
                            .placeholder(R.drawable.ic_launcher_huatik)
                            .error(R.drawable.ic_launcher_huatik)
                            .into(target);
                    return drawable;
                }
            };
            messageEdit.setText(Html.fromHtml(messageContent, imageGetter, null));
        } else {
            // A new topic starts without any message left in requestParams.
            if (activity.requestParams.containsKey("message")) {
                activity.requestParams.remove("message");
            }
        }
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    protected void onContentChanged() {
        // Only the title decides; an empty body can still be sent.
        if (sendEnabled && titleText2.length() == 0) {
            sendText.setTextColor(ContextCompat.getColor(
                    activity, R.color.changgray));
            sendEnabled = false;
        } else if (!sendEnabled && titleText2.length() > 0) {
            sendText.setTextColor(ContextCompat.getColor(
                    activity, R.color.newblue));
            sendEnabled = true;
        }
    }

    @Override
    protected void finishEditing() {
        if (activity != null) {
            activity.popFragment();
        }
    }

    @Override
    protected JSONObject buildPostJson() {
        JSONObject requestData;
        // "0" is sent for ordinary topics; a marketing-class question sends its classid in this
        // argument instead.
        String isMarketingClass = "0";
        if (activity.requestParams.containsKey("isMarketingClass")) {
            isMarketingClass = activity.requestParams.get("classid");
        }
        // Editing calls updateTopic with only the topic id, title and content, not teamid or
        // isMarketingClass.
        if (!activity.requestParams.containsKey("topicid")) {
            requestData = new ApiClient(activity).sendTopic(
                    activity.requestParams.get("teamid"), titleText2, htmlContent, isMarketingClass);
        } else {
            String topicId = activity.requestParams.get("topicid");
            requestData = new ApiClient(activity).updateTopic(topicId, titleText2, htmlContent);
        }
        // The title and message are written back whatever the server returned.
        activity.requestParams.put("title", titleText2);
        activity.requestParams.put("message", htmlContent);
        return requestData;
    }

    @Override
    public void onDestroyView() {
        if (activity != null) {
            // The keyboard is hidden before the base class tears the views down.
            activity.toggleSoftInput(false, messageEdit); // 隐藏输入法
        }
        super.onDestroyView();
    }
}
