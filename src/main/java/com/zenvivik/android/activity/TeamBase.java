/*
 * Hosts a stack of team screens as fragments in one activity and gives them shared helpers. The
 * launching intent's "bundle" extra picks the first fragment by "open_type" and fills
 * requestParams with the values that screen needs. The activity keeps its own ordered tag list
 * beside the fragment back stack: adding hides the previous top, and popping shows the new top
 * again. It also renders reply HTML into spans with tappable images and links, shows a full-screen
 * image preview, and drives loading, error, share, delete-reply and report dialogs. Network calls
 * run on the IO scheduler with results observed on the main thread, and only the latest
 * subscription is kept in requestTask.
 */
package com.zenvivik.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zenvivik.android.R;
import com.zenvivik.android.activitys.BaseActivity;
import com.zenvivik.android.adapter.ViewListPagerAdapter;
import com.zenvivik.android.appwidget.ActivityNavigator;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.dialog.InformDialog;
import com.zenvivik.android.dialog.LoadingDialog;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.dialog.ShareCardDialog;
import com.zenvivik.android.bean.TeamContacts;
import com.zenvivik.android.emoji.EmojiParser;
import com.zenvivik.android.fragment.ReceivedRepliesFragment;
import com.zenvivik.android.richedittext.RichTextUtil;
import com.zenvivik.android.richedittext.RichTextUtil.RichTagHandler;
import com.zenvivik.android.team.fragment.AnswerReplyFragment;
import com.zenvivik.android.team.fragment.TeamBaseFragment;
import com.zenvivik.android.team.fragment.CreateTeamFragment;
import com.zenvivik.android.team.fragment.DefaultFragment;
import com.zenvivik.android.team.fragment.InvitationCodeFragment;
import com.zenvivik.android.team.fragment.JoinTeamFragment;
import com.zenvivik.android.team.fragment.MessageDetailFragment;
import com.zenvivik.android.team.fragment.ReceivedTheInvitationFragment;
import com.zenvivik.android.team.fragment.TeamHomeFragment;
import com.zenvivik.android.team.fragment.TeamPersonalInfoFragment;
import com.zenvivik.android.team.fragment.TopicDetailFragment;
import com.zenvivik.android.util.ImageLoader2;
import com.zenvivik.android.view.CustomDialogToast;
import com.zenvivik.android.view.RadioGroup;
import com.zenvivik.android.view.RightToast;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class TeamBase extends BaseActivity {

    /**
     * The counter is appended to the class name to form each tag, e.g. the first TeamHomeFragment
     * gets "TeamHomeFragment0". It rises once per recorded add and falls once per pop, and
     * onKeyDown treats a value above 0 as a fragment to pop.
     */
    private int fragmentCounter = 0; // fragment栈中数量,也用于tag的名称
    private FrameLayout fragmentContainer;
    /**
     * Tags of added fragments in the order they were added; the last entry is the fragment
     * currently shown, and the pop methods trim it alongside the back stack.
     */
    private List<String> fragmentTags = new ArrayList<>();
    /**
     * Filled in onCreate, starting with "uid" from the account; a later put for the same key
     * replaces it, so open types 8 and 10 overwrite that uid with the bundle's.
     */
    public Map<String, String> requestParams = new HashMap<>();
    public List<TeamContacts> contacts = new ArrayList<>();
    public List<TeamContacts> selectedContacts = new ArrayList<>();
    public List<Map<String, Object>> pendingImages = new ArrayList<>();
    public List<Map<String, Object>> imageItems = new ArrayList<>();
    /**
     * Only the most recent delete or report request is held; starting a new one replaces the
     * reference, and onDestroy unsubscribes whatever is held then.
     */
    public Subscription requestTask;
    public String content = "";
    public int count = 0;
    private FrameLayout failedView;
    private String emptyText = "";
    /**
     * Both handler fields are replaced on each setHtmlText call, so they always belong to the
     * latest rendered text.
     */
    public Html.ImageGetter imageGetter;
    public ImageTagHandler htmlTagHandler;
    /**
     * Pixel size of the box every inline HTML image is drawn in, computed at the end of onCreate
     * from 165 by 100 dp.
     */
    public int imageWidth;
    public int imageHeight;
    private LinearLayout matrixTextLayout;
    private RelativeLayout matrixLayout;
    private TextView selectMatrixText;
    private TextView allMatrixText;
    private PhotoView matrixImage;
    private ViewPager matrixPager;
    private InformDialog reportDialog;
    /**
     * "0" is the default and is reset each time the report dialog opens; the radio listener sets
     * "1" to "5", and the sixth radio sets "0" again.
     */
    private String reportType = "0";
    private PopupWindow popupWindow;
    public MessageDialog messageDialog;
    private View popupView;
    private LinearLayout  popupMenu;
    private TextView removeText;
    private TextView reportText;
    private View popupLine;
    private ShareCardDialog shareDialog;
    /**
     * Read by the share dialog's listener at click time, so a click shares the object from the
     * latest showShareDialog call.
     */
    private JSONObject shareObject;
    private TextView imageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_base);
        fragmentContainer = (FrameLayout) findViewById(R.id.fl_fragment_view);
        failedView = (FrameLayout) findViewById(R.id.empty_view_failed_to_load);
        matrixLayout = (RelativeLayout) findViewById(R.id.rl_matrix);
        matrixPager = (ViewPager) findViewById(R.id.vp_matrix);
        matrixTextLayout = (LinearLayout) findViewById(R.id.text_matrix);
        selectMatrixText = (TextView) findViewById(R.id.select_matrix);
        allMatrixText = (TextView) findViewById(R.id.all_matrix);
        matrixImage = (PhotoView) findViewById(R.id.iv_matrix);
        // The intent must carry a "bundle" extra, because it is read with no null check before the
        // first getInt.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // A missing "open_type" reads as 0, which falls through to the DefaultFragment branch.
        int openType = bundle.getInt("open_type", 0); //打开方式
        requestParams.put("uid", account.getUid());
        // Each branch stores its keys in requestParams before adding its fragment, so the values
        // are in place by the time the fragment is attached.
        if (openType == 1) { //收到邀请页面
            addFragment(new ReceivedTheInvitationFragment());
        } else if (openType == 2) { //邀请码页面
            addFragment(new InvitationCodeFragment());
        } else if (openType == 3) { //创建团队页面
            requestParams.put("teamname", bundle.getString("teamname"));
            requestParams.put("teampid", bundle.getString("teampid"));
            requestParams.put("teampname", bundle.getString("teampname"));
            requestParams.put("invitecode", bundle.getString("invitecode"));
            requestParams.put("statusinfo", bundle.getString("statusinfo"));
            requestParams.put("teamstatus", bundle.getString("teamstatus"));
            addFragment(new CreateTeamFragment());
        } else if (openType == 4) { //加入团队页面
            addFragment(new JoinTeamFragment());
        } else if (openType == 5) { // 团队主页
            requestParams.put("teamid", bundle.getString("teamid"));
            addFragment(new TeamHomeFragment());
        } else if (openType == 6) { // 收到的回复页面
            requestParams.put("newReplyCount", String.valueOf(bundle.getInt("newReplyCount", 0)));
            addFragment(new ReceivedRepliesFragment());
        } else if (openType == 7) { // 话题详情页面
            requestParams.put("topicid", bundle.getString("topicid"));
            requestParams.put("teamid", bundle.getString("teamid"));
            addFragment(new TopicDetailFragment());
        } else if (openType == 8) { // 消息详情页面
            requestParams.put("username", bundle.getString("username"));
            requestParams.put("uid", bundle.getString("uid"));
            requestParams.put("replyid", bundle.getString("replyid"));
            requestParams.put("fromNews", bundle.getString("fromNews"));
            requestParams.put("teamid", bundle.getString("teamid"));
            // "type" must be present, since equals is called on it; "teammessage" stores
            // messageid, and any other value stores objectid and objecttype instead.
            if (bundle.getString("type").equals("teammessage")) {
                requestParams.put("messageid", bundle.getString("messageid"));
            } else {
                requestParams.put("objectid", bundle.getString("objectid"));
                requestParams.put("objecttype", bundle.getString("objecttype"));
            }
            addFragment(new MessageDetailFragment());
        } else if (openType == 9) { // 回复消息的回复页面
            requestParams.put("username", bundle.getString("username"));
            requestParams.put("uid", bundle.getString("uid"));
            requestParams.put("replyid", bundle.getString("replyid"));
            requestParams.put("fromNews", bundle.getString("fromNews"));
            // The bundle's "parentid" is stored under the key "toreplyid".
            requestParams.put("toreplyid", bundle.getString("parentid"));
            addFragment(new AnswerReplyFragment());
        } else if (openType == 10) { // 打开个人主页
            requestParams.put("uid", bundle.getString("uid"));
            addFragment(new TeamPersonalInfoFragment());
        } else {
            addFragment(new DefaultFragment());
        }
        // For example, on a screen with two pixels per dp this gives a 330 by 200 pixel box.
        imageWidth = ActivityNavigator.dpToPx(this, 165.0f);
        imageHeight = ActivityNavigator.dpToPx(this, 100.0f);
    }

    /**
     * html内容转换
     */
    public SpannableStringBuilder setHtmlText(TextView textView, String text) {
        // Builds a fresh image getter for this call. Each image starts as an empty
        // LevelListDrawable that fills in once Glide delivers the bitmap, and that triggers a
        // redraw of the given view.
        imageTextView = textView;
        imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // The drawable is returned at once with no level-1 child, so the text lays out
                // before any bitmap arrives; the Glide callback fills it in later.
                final LevelListDrawable drawable = new LevelListDrawable();
                Glide.with(TeamBase.this).load(source).asBitmap()
                        .placeholder(R.drawable.ic_launcher_huatik)
                        .error(R.drawable.ic_launcher_huatik)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                BitmapDrawable sd = new BitmapDrawable(getResources(), resource);
                                // The bitmap is added as level 1 and the level is switched to 1,
                                // so the drawable only shows content once the load finishes.
                                drawable.addLevel(1, 1, sd);
                                // The bounds are fixed at imageWidth by imageHeight whatever the
                                // bitmap's own size, so every image is drawn in the same box.
                                drawable.setBounds(0, 0, imageWidth, imageHeight);
                                drawable.setLevel(1);
                                if (textView != null) {
                                    // Re-setting the text makes the view lay out again and pick up
                                    // the new bounds; without it the image could stay at the size
                                    // it had before loading.
                                    refreshText(textView);
                                }
                            }
                        });
                return drawable;
            }
        };
        // LinkMovementMethod is what makes the ClickableSpans added below, both links and image
        // spans, react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // These are regex replacements applied in order. For example, <img src="a.jpg" alt="">
        // becomes ...a.jpg"><br> in the first step, ...a.jpg"><br><br> in the third, and
        // ...a.jpg"><br> again in the fourth, so each jpg image is followed by one line break. The
        // same runs for self-closing tags, and afterwards five breaks before </p> and a newline
        // after </p> are dropped. Only sources ending in lowercase jpg are touched.
        String html = text.replaceAll("jpg\\\" alt=\\\"\\\">", "jpg\"><br>")
                .replaceAll("jpg\\\" alt=\\\"\\\"><br><br>", "jpg\"><br>")
                .replaceAll("jpg\">", "jpg\"><br>")
                .replaceAll("jpg\"><br><br>", "jpg\"><br>")
                .replaceAll("jpg\"/>", "jpg\"/><br>")
                .replaceAll("jpg\"/><br><br>", "jpg\"/><br>")
                .replaceAll("<br><br><br><br><br></p>", "</p>")
                .replaceAll("</p>\n", "</p>");
        // The tag handler keeps the rewritten HTML, so a tap on an image gathers URLs from the
        // same text that was rendered.
        htmlTagHandler = new ImageTagHandler(html);
        // The HTML is converted with the image getter and tag handler, passed through the emoji
        // parser, and copied into a builder so linkifyText can insert text into it.
        SpannableStringBuilder spBuilder = new SpannableStringBuilder(
                EmojiParser.getInstance().parse(this,
                        new SpannableString(RichTextUtil.fromHtml(html, imageGetter, htmlTagHandler)),
                        15, 0));
        // linkifyText edits this same builder in place and also sets it on the view, so the
        // returned value matches what is shown.
        linkifyText(textView, spBuilder);
        return spBuilder;
    }

    /**
     * 设置链接
     */
    public SpannableStringBuilder linkifyText(TextView textView, SpannableStringBuilder spBuilder) {
        // The pattern needs an http, ftp or https scheme and a host that is either a dotted name
        // with a 2 to 6 letter ending or four dotted number groups. Ports are optional, and the
        // path class contains the range / to ~, so a path runs through most printable ASCII and
        // stops at a space, at characters such as ! " # ( ) , or at non-ASCII text.
        Pattern p = Pattern.compile("((http|ftp|https)://)(([a-zA-Z0-9\\._-]+\\.[a-zA-Z]{2,6})|([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}))(:[0-9]{1,4})*(/[a-zA-Z0-9\\&%_\\./-~-]*)?");
        // The matcher scans a snapshot string, while the builder grows by two characters per link;
        // the offsets below are shifted to make up for this.
        Matcher m = p.matcher(spBuilder.toString());
        // This local hides the field of the same name and counts the characters inserted so far.
        int count = 0;
        while (m.find()) {
            final String url = m.group();
            spBuilder.setSpan(new ImageSpan(this, R.drawable.team_text_link, DynamicDrawableSpan.ALIGN_BASELINE), m.start()+count, m.end()+count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            m.start();
            // The label is inserted at the start of the icon span, and the span's exclusive start
            // keeps the label out of it. Continuing the example, the label takes 4 to 6 and the
            // URL moves to 6 to 17.
            spBuilder.insert(m.start()+count, "链接");
            count += 2;
            // The clickable span runs from the label start to the shifted URL end, 4 to 17 in the
            // example, so a tap on either the label or the icon opens the URL.
            spBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(TeamBase.this, Advertisement.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_left_out);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // No underline, and the newblue colour is applied to the label.
                    ds.setUnderlineText(false);
                    int mColor = ContextCompat.getColor(TeamBase.this, R.color.newblue);
                    ds.setColor(mColor);
                }
            }, m.start()+count-2, m.end()+count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Up to two trailing newlines are cut, e.g. "abc\n\n" becomes "abc" and "abc\n" becomes
        // "abc". Text of length 2 or less is left as is.
        if (spBuilder.length() > 2) {
            if (spBuilder.toString().endsWith("\n\n")) {
                spBuilder = spBuilder.delete(spBuilder.length() - 2, spBuilder.length());
            } else if (spBuilder.toString().endsWith("\n")) {
                spBuilder = spBuilder.delete(spBuilder.length() - 1, spBuilder.length());
            }
        }
        // The view is set here, so both this method's callers and setHtmlText show the trimmed
        // result.
        textView.setText(spBuilder);
        return spBuilder;
    }

    /**
     * 提取图片URL
     */
    public List extractImageUrls(String html) {
        // URLs come back in document order, duplicates included, as a raw list of Strings.
        List imageUrls = new ArrayList();
        // The greedy .* can stretch one match from the first <img to the last tag on the same
        // line, but the inner loop still collects every src inside that span. Because . does not
        // match a newline, tags on separate lines match separately.
        String regEx_img = "<img.*src\\s*=\\s*(.*?)[^>]*?>";//Regular expression
        Pattern p_image = Pattern.compile(regEx_img, Pattern.CASE_INSENSITIVE);
        Matcher m_image = p_image.matcher(html);
        while (m_image.find()) {
            String img = m_image.group();
            // Each value is captured up to the first quote, > or whitespace: src="a.jpg" gives
            // a.jpg and src=a.jpg> gives a.jpg, while a single-quoted value keeps its quotes.
            Matcher m = Pattern.compile("src\\s*=\\s*\"?(.*?)(\"|>|\\s+)").matcher(img);//matcher Picture URL
            while (m.find()) {
                imageUrls.add(m.group(1));
            }
        }
        return imageUrls;
    }

    /**
     * Called from the image load callback. Setting the view's own text again rebuilds its layout,
     * so span drawables whose bounds changed after loading are measured again.
     */
    public void refreshText(TextView textView) {
        textView.invalidate();
        textView.setText(textView.getText());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialogs are dismissed so none outlives the window, and the held request is cancelled
        // so its observer does not update views after destroy.
        dismissDialog(reportDialog);
        dismissDialog(messageDialog);
        dismissDialog(shareDialog);
        if (requestTask != null) {
            requestTask.unsubscribe();
        }
    }

    public void addFragment(Fragment fragment) {
        // A null fragment is ignored.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The slide animations are set only when a fragment is already recorded, so the first
            // screen appears without one.
            if (fragmentTags.size() > 0) {
                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in,
                        R.anim.push_right_out);
            }
            // The tag is the class name plus the counter, while the back stack entry is named by
            // class name alone.
            transaction.add(R.id.fl_fragment_view, fragment, fragment.getClass().getSimpleName() + fragmentCounter).addToBackStack(fragment.getClass().getSimpleName()).commit();
            try {
                // The tag is recorded and the counter raised only when the container view was
                // found; otherwise the fragment is added but left out of the tag list.
                if (fragmentContainer != null) {
                    // The previous top is hidden in its own transaction that is not added to the
                    // back stack, so popping the back stack does not show it again; the pop
                    // methods do that explicitly.
                    if (fragmentTags.size() > 0) {
                        // 隐藏上一个fragment
                        getSupportFragmentManager().beginTransaction().hide(getSupportFragmentManager().findFragmentByTag(fragmentTags.get(fragmentTags.size() - 1))).commit();
                    }
                    // The tag is recorded after the hide, so the hide above found the previous top
                    // and not the new fragment.
                    fragmentTags.add(fragment.getClass().getSimpleName() + fragmentCounter);
                    fragmentCounter++;
                }
            } catch (Exception e) {
                // An exception from the lookup or hide is printed and ignored; the new fragment's
                // own transaction has already been committed.
                e.printStackTrace();
            }
        }
    }

    public void popFragment() {
        // With only one back stack entry left, the activity is finished instead of popping, so the
        // screen is never left empty. Example: tags [A0, B1] and counter 2 become [A0] and 1, and
        // A0 is shown.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
            if (fragmentTags.size() > 0) {
                fragmentTags.remove(fragmentTags.size() - 1); // 删除tag
            }
            if (fragmentTags.size() > 0) {
                // The new top has to be shown here because the hide that covered it was not part
                // of the popped back stack entry.
                getSupportFragmentManager().beginTransaction().show(getSupportFragmentManager().findFragmentByTag(fragmentTags.get(fragmentTags.size() - 1))).commit();
            }
            // Kept in step with the tag list, so the counter goes back to the number of recorded
            // fragments.
            fragmentCounter--;
        } else {
            finish();
        }
    }

    public void popTwoFragments() {
        // At least three entries are needed, so one fragment always remains. Example: tags [A0,
        // B1, C2] become [A0], the counter goes from 3 to 1, and A0 is shown.
        if (getSupportFragmentManager().getBackStackEntryCount() > 2) {
            getSupportFragmentManager().popBackStack();
            getSupportFragmentManager().popBackStack();
            // The tags are trimmed only when two exist, although two back stack entries are popped
            // either way.
            if (fragmentTags.size() > 1) {
                fragmentTags.remove(fragmentTags.size() - 1); // 删除tag
                fragmentTags.remove(fragmentTags.size() - 1); // 删除tag
            }
            if (fragmentTags.size() > 0) {
                getSupportFragmentManager().beginTransaction().show(getSupportFragmentManager().findFragmentByTag(fragmentTags.get(fragmentTags.size() - 1))).commit();
            }
            fragmentCounter--;
            fragmentCounter--;
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open image preview, then pops a fragment while the counter is above
        // 0, and only after that falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && matrixLayout != null
                && matrixLayout.isShown()) {
            matrixLayout.setVisibility(View.GONE);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && fragmentCounter > 0) {// 监控/拦截/屏蔽返回键
            popFragment();
            return true;
        } else { // 默认返回
            return super.onKeyDown(keyCode, event);
        }
    }

    public void showLoadError(String text) {
        if (failedView != null) {
            // The failure layout is inflated only on the first call, while the frame has no
            // children; later calls just make it visible again.
            if (failedView.getChildCount() == 0) {
                failedView.addView(LayoutInflater.from(this).inflate(R.layout.empty_view_failed_to_load, null));
                failedView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A tap on the failure view calls the inherited showDefaultNetworkError.
                        showDefaultNetworkError();
                    }
                });
            }
        }
        failedView.setVisibility(View.VISIBLE);
    }

    public void hideLoadError() {
        if (failedView != null) {
            // The frame is hidden only when it is currently shown.
            if (failedView.isShown()) {
                failedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Created on the first showLoading after a hide and dropped by hideLoading.
     */
    protected LoadingDialog loader = null;

    public void showLoading(String msg) {
        try {
            // The message is set only when the dialog is created. So showLoading("a") then
            // showLoading("b") with no hide in between keeps showing "a", and a null message
            // becomes "".
            if (loader == null) {
                loader = LoadingDialog.create(this);
                loader.setMessage(msg == null ? "" : msg);
            }

            loader.show();
        } catch (Exception e) {
            // An exception from creating or showing the dialog is printed and ignored, so a failed
            // spinner does not stop the caller.
            e.printStackTrace();
        }
    }

    public void hideLoading() {
        if (loader != null) {
            loader.dismiss();
            loader = null;
        }
    }

    /**
     * 圖片預覽
     */
    public void showImagePreview(int position, final List<Map<String, Object>> imageItems) {
        // The list used here is the parameter, not the field of the same name; every item needs a
        // non-null "orgimg" value, and position must be a valid index into the list.
        if (!matrixLayout.isShown()) {
            matrixLayout.setVisibility(View.VISIBLE);
        }
        // A single image is shown in the zoomable view with the page counter hidden, and a tap on
        // the image closes the overlay.
        if (imageItems.size() == 1) {
            matrixImage.setVisibility(View.VISIBLE);
            matrixPager.setVisibility(View.GONE);
            matrixTextLayout.setVisibility(View.GONE);
            matrixImage.enable();
            matrixImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (matrixLayout.isShown()) {
                        matrixLayout.setVisibility(View.GONE);
                    }
                }
            });
            Map<String, Object> item = imageItems.get(position);
            ImageLoader2.loadImage(item.get("orgimg").toString(), matrixImage, getApplicationContext(), R.drawable.ic_launcher_big);
        } else {
            matrixImage.setVisibility(View.GONE);
            matrixPager.setVisibility(View.VISIBLE);
            matrixTextLayout.setVisibility(View.VISIBLE);
            allMatrixText.setText(String.valueOf(imageItems.size()));
            selectMatrixText.setText(String.valueOf(position + 1));
            matrixLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    matrixLayout.setVisibility(View.GONE);
                }
            });
            ArrayList<View> views = new ArrayList<View>();
            // Maps page index to 0 for not yet requested and 1 for requested, so swiping back to a
            // page does not reload it. Example with three images opened at 1: flags start {0:0,
            // 1:1, 2:0}, swiping to 2 loads it and sets 2:1, and the counter reads 3.
            final Map<Integer, Integer> isLoadMatrix = new HashMap<Integer, Integer>();
            for (int i = 0; i < imageItems.size(); i++) {
                View view = LayoutInflater.from(this).inflate(R.layout.activity_team_base_matrix, null);
                PhotoView photoView = (PhotoView) view.findViewById(R.id.photo);
                ImageLoader2.loadImage(R.drawable.ic_launcher_big, photoView,getApplicationContext());
                view.findViewById(R.id.click).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                matrixLayout.setVisibility(View.GONE);
                            }
                        });
                views.add(view);
                isLoadMatrix.put(i, 0);
            }
            matrixPager
                    .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int arg0) {
                            try {
                                // The selected page is loaded once from its "orgimg" URL into that
                                // page's PhotoView, and the counter is updated on every selection.
                                if (isLoadMatrix.get(arg0) == 0) {
                                    isLoadMatrix.put(arg0, 1);
                                    Glide.with(getApplicationContext())
                                            .load(imageItems.get(arg0).get("orgimg").toString())
                                            .placeholder(R.drawable.ic_launcher_big)
                                            .error(R.drawable.ic_launcher_big)
                                            .dontAnimate()
                                            .into((PhotoView) views.get(arg0).findViewById(R.id.photo));
                                }
                                selectMatrixText.setText(String.valueOf(arg0 + 1));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {
                        }

                        @Override
                        public void onPageScrollStateChanged(int arg0) {
                        }
                    });
            ViewListPagerAdapter adapter = new ViewListPagerAdapter(views);
            matrixPager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Switching pages without animation moves straight to the tapped image.
            matrixPager.setCurrentItem(position, false);
            // The starting page is loaded here and flagged, which covers the case where no
            // page-change callback fires for it, such as position 0 when the pager is already on
            // page 0.
            ImageLoader2.loadImage(imageItems.get(position).get("orgimg").toString()
                    , (PhotoView) views.get(position).findViewById(R.id.photo), getApplicationContext(), R.drawable.ic_launcher_big);
            isLoadMatrix.put(position, 1);
        }
    }

    /**
     * 分享
     */
    public void showShareDialog(JSONObject object) {
        // The dialog and its listener are built once; the listener shares the object passed on
        // the latest call.
        shareObject = object;
        // ShareCardDialog and its listener are created only once per activity and reused on later
        // calls.
        if (shareDialog == null) {
            shareDialog = new ShareCardDialog(this, new ShareCardDialog.ClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.weixin:
                            shareToPlatform(SHARE_MEDIA.WEIXIN, shareObject);
                            break;
                        case R.id.pengyouquan:
                            shareToPlatform(SHARE_MEDIA.WEIXIN_CIRCLE, shareObject);
                            break;
                        case R.id.qq:
                            shareToPlatform(SHARE_MEDIA.QQ, shareObject);
                            break;
                        case R.id.qqkongjian:
                            shareToPlatform(SHARE_MEDIA.QZONE, shareObject);
                            break;
                        case R.id.sina:
                            shareToPlatform(SHARE_MEDIA.SINA, shareObject);
                            break;
                    }
                    // The dialog closes after any click, including ids that match none of the
                    // cases.
                    shareDialog.dismiss();
                }
            }, "memorabilia");
        }
        shareDialog.show();
    }

    private void shareToPlatform(SHARE_MEDIA media, JSONObject object) {
        try {
            // The object needs "url", "coverimg", "title" and "summary"; if one is missing,
            // getString throws, the exception is printed, and nothing is shared.
            String url = object.getString("url");
            ShareAction shareAction = new ShareAction(this);
            UMImage image = new UMImage(this, object.getString("coverimg"));
            UMWeb web = new UMWeb(url);
            web.setTitle(object.getString("title"));
            web.setThumb(image);
            web.setDescription(object.getString("summary"));
            // Every callback is empty, so the user gets no in-app feedback on success, error or
            // cancel.
            shareAction.setPlatform(media).setCallback(new UMShareListener() {
                @Override
                public void onStart(SHARE_MEDIA share_media) {
                }

                @Override
                public void onResult(SHARE_MEDIA share_media) {
                }

                @Override
                public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                }

                @Override
                public void onCancel(SHARE_MEDIA share_media) {
                }
            }).withMedia(web).share();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when the video player's backPress reports it did not
        // handle the key.
        if (!fm.jiecao.jcvideoplayer_lib.JCVideoPlayer.backPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // All videos are released whenever the activity pauses, so playback does not go on in the
        // background.
        fm.jiecao.jcvideoplayer_lib.JCVideoPlayer.releaseAllVideos();
    }

    /**
     * 回复菜单
     */
    public void showReplyMenu(View anchorView, int menuType, boolean isTopicReply, String replyId,
                              int position, TeamBaseFragment fragment) {
        // The popup layout is inflated once and its views are cached; later calls reuse them.
        if (popupView == null) {
            popupView = LayoutInflater.from(this).inflate(R.layout.popupwindow_reply_item_arrow_menu, null);
            popupMenu = (LinearLayout) popupView.findViewById(R.id.menu);
            removeText = (TextView) popupView.findViewById(R.id.remove);
            reportText = (TextView) popupView.findViewById(R.id.report);
            popupLine = popupView.findViewById(R.id.line);
        }
        View leftView = popupView.findViewById(R.id.left);
        // The listener is rebuilt on each call so it captures this call's reply id, position and
        // fragment. A tap on the left view matches no case and only closes the popup.
        View.OnClickListener menuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.remove:
                        // The delete runs only when the button with id right is pressed; either
                        // button closes the confirmation dialog.
                        messageDialog = new MessageDialog(TeamBase.this, new MessageDialog.ButtonListener() {
                            @Override
                            public void onButtonClick(View view) {
                                if (view.getId() == R.id.right) {
                                    deleteReply(isTopicReply, replyId, position, fragment);
                                }
                                messageDialog.dismiss();
                            }
                        }, "删除回复", "", "取消", "确定");
                        messageDialog.show();
                        break;
                    case R.id.report:
                        showReportDialog(isTopicReply, replyId);
                        break;
                }
                popupWindow.dismiss();
            }
        };
        removeText.setOnClickListener(menuClickListener);
        reportText.setOnClickListener(menuClickListener);
        leftView.setOnClickListener(menuClickListener);
        // Menu type 1 shows both delete and report, with the divider and a height of 88.5 dp; any
        // other type shows report alone at 44 dp.
        if (menuType == 1) {
            removeText.setVisibility(View.VISIBLE);
            popupLine.setVisibility(View.VISIBLE);
            popupMenu.getLayoutParams().height = ActivityNavigator.dpToPx(this, 88.5f);
        } else {
            removeText.setVisibility(View.GONE);
            popupLine.setVisibility(View.GONE);
            popupMenu.getLayoutParams().height = ActivityNavigator.dpToPx(this, 44f);
        }
        if (popupWindow == null) {
            // The popup is created once, and its background drawable is set so that a touch
            // outside it closes it.
            popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        }
        // The popup drops down 3 dp below the reply that was tapped.
        popupWindow.showAsDropDown(anchorView, 0, ActivityNavigator.dpToPx(this, 3f));
    }

    private void deleteReply(final boolean isTopicReply, final String replyId,  final int position, final TeamBaseFragment fragment) {
        // The loading dialog stays up until the request either delivers a result or fails.
        showLoading("删除中");
        requestTask = rx.Observable
                .fromCallable(new Callable<JSONObject>() {
                    @Override
                    public JSONObject call() {
                        return request();
                    }

                    private JSONObject request() {
                        // The flag chooses between the topic reply and the object reply delete
                        // endpoint.
                        if (isTopicReply) {
                            return new ApiClient(TeamBase.this).deleteTopicReply(replyId);
                        } else {
                            return new ApiClient(TeamBase.this).deleteObjectReply(replyId);
                        }
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoading();
                        showDefaultNetworkError();
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        try {
                            hideLoading();
                            if (jsonObject.getInt("errno") == 0) {
                                // An errno of 0 passes the position to the fragment through
                                // onStateChanged; any other errno shows the server's errstr.
                                fragment.onStateChanged(position);
                            } else {
                                showToast(jsonObject.getString("errstr"));
                            }
                        } catch (Exception e) {
                            // A response missing errno or errstr is handled like a network
                            // failure.
                            showDefaultNetworkError();
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void showReportDialog(final boolean isTopicReply, final String replyId) {
        // The type is reset so a previous report's choice is not carried into a new dialog.
        reportType = "0";
        // A new dialog is built on every call and replaces the field, so onDestroy only dismisses
        // the latest one.
        reportDialog = new InformDialog(TeamBase.this, R.style.ForumDetailDialog,
                new InformDialog.InformClickListener() {
                    @Override
                    public void onInformSubmit(View v) {
                        switch (v.getId()) {
                            case R.id.bt_inform_dialog_commit:
                                final String reason = reportDialog.getContent();
                                // A blank reason blocks submission only for types "0" and "4". For
                                // type "2" with text "  ", the request goes ahead and sends "  "
                                // untrimmed.
                                if (reason.trim().equals(""))  {
                                    if (reportType.equals("0") || reportType.equals("4")) {
                                        CustomDialogToast.makeCustomToast(TeamBase.this, "请简要说明举报理由!", 0, Toast.LENGTH_SHORT).show();
                                        // This break leaves the switch, so no request is started
                                        // and the dialog stays open.
                                        break;
                                    }
                                }
                                reportDialog.showLoading();
                                requestTask = rx.Observable
                                        .fromCallable(new Callable<JSONObject>() {
                                            @Override
                                            public JSONObject call() {
                                                return request();
                                            }

                                            private JSONObject request() {
                                                if (isTopicReply) {
                                                    return new ApiClient(TeamBase.this).reportTopicReply(replyId, reason, reportType);
                                                } else {
                                                    return new ApiClient(TeamBase.this).reportObjectReply(replyId, reason, reportType);
                                                }
                                            }
                                        })
                                        .subscribeOn(rx.schedulers.Schedulers.io())
                                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                        .subscribe(new rx.Observer<JSONObject>() {
                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                reportDialog.hideLoading();
                                                showDefaultNetworkError();
                                            }

                                            @Override
                                            public void onNext(JSONObject jsonObject) {
                                                try {
                                                    reportDialog.hideLoading();
                                                    // On success the dialog closes and the server's
                                                    // errstr is shown as a confirmation toast; on an
                                                    // error code the dialog stays open.
                                                    if (jsonObject.getInt("errno") == 0) {
                                                        reportDialog.dismiss();
                                                        RightToast.makeRightToast(TeamBase.this, jsonObject.getString("errstr"), Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        showToast(jsonObject.getString("errstr"));
                                                    }
                                                } catch (Exception e) {
                                                    showDefaultNetworkError();
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                break;

                            default:
                                break;
                        }
                    }

                }, new InformDialog.InformRadioListener() {

            @Override
            public void onRadioChanged(RadioGroup group, int checkedId) {
                // The ids map to string codes sent with the report; the sixth radio maps to "0",
                // the same as the default.
                switch (checkedId) {
                    case R.id.rb_inform_dialog_radio1:
                        reportType = "1";
                        break;
                    case R.id.rb_inform_dialog_radio2:
                        reportType = "2";
                        break;
                    case R.id.rb_inform_dialog_radio3:
                        reportType = "3";
                        break;
                    case R.id.rb_inform_dialog_radio4:
                        reportType = "4";
                        break;
                    case R.id.rb_inform_dialog_radio5:
                        reportType = "5";
                        break;
                    case R.id.rb_inform_dialog_radio6:
                        reportType = "0";
                        break;
                }

            }
        });
        reportDialog.show();
    }

    /**
     * For each img tag this records where the tag's output starts and which src it has, then marks
     * the range produced by the tag with a clickable span that opens the image preview.
     */
    private class ImageTagHandler implements RichTagHandler {
        private String html;
        private Stack<Integer> imageStartOffsets;
        private Stack<String> imageSrcs;

        ImageTagHandler(String html) {
            this.html = html;
        }

        @Override
        public boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes) {
            if (tag.equalsIgnoreCase("img")) {
                if (opening) {
                    // Both stacks are created lazily on the first opening img tag.
                    if (imageStartOffsets == null) {
                        imageStartOffsets = new Stack<Integer>();
                    }
                    // The offset is the output length when the opening tag arrives, so the span
                    // starts where that image's content begins.
                    imageStartOffsets.push(output.length());
                    if (imageSrcs == null) {
                        imageSrcs = new Stack<String>();
                    }
                    imageSrcs.push(RichTextUtil.getAttribute(attributes, "src"));
                } else { // closing tag
                    // On a closing call the latest src and offset are popped together, and the
                    // span covers whatever output was added since the matching opening call.
                    if (!imageSrcs.empty()) {
                        try {
                            output.setSpan(new ImageLinkSpan(imageSrcs.pop(), html), imageStartOffsets.pop(),
                                    output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // False is returned for every tag, img included.
            return false;
        }

        private class ImageLinkSpan extends ClickableSpan {
            String imageSrc;
            String html;

            private ImageLinkSpan(String imageSrc, String html) {
                this.imageSrc = imageSrc;
                this.html = html;
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super is not called, so the paint keeps the normal text colour and gets no
                // underline.
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                // The URL list is rebuilt from the whole HTML on every tap, so the preview can
                // page through all images in the text.
                List imageUrls = extractImageUrls(html);
                List<Map<String, Object>> imageItems = new ArrayList<>();
                int selectedIndex = 0;
                for (int i = 0; i < imageUrls.size(); i++) {
                    Map item = new HashMap();
                    item.put("thumbimg", imageUrls.get(i));
                    // Each full-size URL is the thumbnail URL with every "_thumb" removed, e.g.
                    // a_thumb.jpg becomes a.jpg.
                    item.put("orgimg", ((String) imageUrls.get(i)).replaceAll("_thumb", ""));
                    imageItems.add(item);
                    // The selected index is the last URL equal to the tapped src, or 0 when none
                    // matches. Example: with a_thumb.jpg and b_thumb.jpg, a tap on b gives index
                    // 1, and the preview opens on b.jpg showing 2 of 2.
                    if (imageUrls.get(i).equals(imageSrc)) {
                        selectedIndex = i;
                    }
                }
                showImagePreview(selectedIndex, imageItems);
            }
        }
    }
}
