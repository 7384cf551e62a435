/*
 * Lets a user compose a rich-text draft, attach images from the gallery or camera, and post it.
 * Each image is width-limited, uploaded on an IO thread, and on success shown in the editor as an
 * ImageSpan over a key string, with that key mapped to the server's thumbnail URL. On send, a copy
 * of the draft is turned into HTML on an IO thread, with each key or image tag replaced by an img
 * tag pointing at its thumbnail, and then the subclass's buildPostJson posts it. Subclasses supply
 * the layout, the post, the content-change hook and what finishing means. The click handlers rely
 * on the views and host that initViews binds, and every request is collected so onDestroy can
 * cancel it.
 */
package com.zenvivik.android.team.fragment;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.appwidget.ApiClient;
import com.zenvivik.android.bean.Mresult;
import com.zenvivik.android.dialog.MessageDialog;
import com.zenvivik.android.emoji.EmojiPanel;
import com.zenvivik.android.emoji.FaceRelativeLayout2;
import com.zenvivik.android.richedittext.RichEditText;
import com.zenvivik.android.richedittext.SpanToggle;
import com.zenvivik.android.richedittext.StyleToggle;
import com.zenvivik.android.util.BitmapUtil;
import com.zenvivik.android.util.FileUtils;
import com.zenvivik.android.util.HtmlUtils;
import com.zenvivik.android.view.CustomDialogToast;

import rx.Subscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class BaseDraftFragment extends android.support.v4.app.Fragment implements View.OnClickListener, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks
{
    /**
     * Gates the send click: while false, taps on send do nothing. This class only reads it.
     */
    protected boolean sendEnabled = false;
    protected TextView sendText;
    protected TextView cancelText;
    protected RichEditText messageEdit;
    protected ImageView loadingIcon;
    protected TextView titleText;
    protected TextView emptyText1;
    protected TextView emptyText2;
    protected ImageView emptyImage;
    protected LinearLayout emptyLayout;
    protected MessageDialog confirmDialog;
    /**
     * Holds the plain text after every edit. During a send it is overwritten on the IO thread with
     * the formatted HTML, which buildPostJson then reads.
     */
    protected String htmlContent = "";
    protected Mresult response = new Mresult();
    protected FaceRelativeLayout2 faceLayout;
    protected ImageButton imageButton;
    protected ImageButton cameraButton;
    /**
     * Latest send or upload subscription. Each new request replaces it, but each is also added to
     * subscriptions, so earlier ones still get cancelled in onDestroy.
     */
    protected Subscription pendingRequest;
    private final rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();
    protected ImageButton boldButton;
    protected ImageButton italicButton;
    protected ImageButton underlineButton;
    private RelativeLayout faceChooseLayout;
    private View emojiButton;
    private EmojiPanel emojiPanel;
    private ImageView emojiIcon;
    private ImageView keyboardIcon;
    private TeamBase team;
    /**
     * Keys of inserted images in insertion order; send walks this order to match each image with
     * its thumbnail. Picking the same gallery file twice adds its path twice.
     */
    private List<String> imageKeys = new ArrayList<>();
    /**
     * Key to the server's "thumbimg" URL, filled only after an upload returns errno 0.
     */
    private Map<String, String> keyToThumb = new HashMap<>();
    private Map<String, String> keyToOrigin = new HashMap<>();
    /**
     * Every gallery path or camera key is appended before its upload starts, so entries stay even
     * when the upload fails.
     */
    private List<String> localPaths = new ArrayList<>();
    /**
     * Last picked gallery Uri, kept so onPermissionsGranted can resolve it after the permission
     * prompt.
     */
    private Uri pendingUri;

    /**
     * Only grows, so camera keys stay distinct for the life of the fragment.
     */
    private int localImageCount = 0;
    /**
     * When true, initViews skips the emoji views and send converts the styled text directly. It
     * must be set before initViews to affect that setup.
     */
    private boolean htmlMode = false;

    /**
     * Inflates the subclass layout, binds the title and empty-state views, then hands the view to
     * onViewCreatedExtra; the editor and toolbar are bound later, by initViews.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutId(), container, false);
        titleText = (TextView) view.findViewById(R.id.tv_title_text);
        initEmptyViews(view);
        onViewCreatedExtra(view, savedInstanceState);
        return view;
    }

    protected abstract void onViewCreatedExtra(View view, Bundle savedInstanceState);

    protected abstract int getLayoutId();

    protected void initEmptyViews(View view)
    {
        emptyText1 = (TextView) view.findViewById(R.id.empty_text1);
        emptyText2 = (TextView) view.findViewById(R.id.empty_text2);
        emptyLayout = (LinearLayout) view.findViewById(R.id.empty_view);
        emptyImage = (ImageView) view.findViewById(R.id.empty_img);
    }

    /**
     * Cancels the tracked request and all collected ones, so no callback touches the host or the
     * views after destruction, then closes a confirm dialog that is still showing.
     */
    @Override public void onDestroy()
    {
        if (pendingRequest != null)
            pendingRequest.unsubscribe();
        subscriptions.unsubscribe();
        if (confirmDialog != null && confirmDialog.isShowing())
            confirmDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Takes effect for the emoji setup only if called before initViews.
     */
    public void setHtmlMode(boolean htmlMode)
    {
        this.htmlMode = htmlMode;
    }

    /**
     * Binds the editor and toolbar and wires their listeners. It also stores the host that
     * dialogs, loading indicators, toasts and uploads use. In HTML mode the emoji views are never
     * looked up, so faceLayout and emojiPanel stay null.
     */
    protected void initViews(View view, TeamBase team)
    {
        this.team = team;
        sendText = (TextView) view.findViewById(R.id.tv_send);
        cancelText = (TextView) view.findViewById(R.id.tv_cancel);
        messageEdit = (RichEditText) view.findViewById(R.id.message);
        loadingIcon = (ImageView) view.findViewById(R.id.iv_loading);
        if(!htmlMode)
        {
            faceLayout = (FaceRelativeLayout2) view.findViewById(R.id.rl_face_layout);
            faceLayout.setEditText(messageEdit);
            faceChooseLayout = (RelativeLayout) view.findViewById(R.id.ll_facechoose);
            emojiButton = view.findViewById(R.id.view1);
            emojiIcon = (ImageView) view.findViewById(R.id.emoji);
            keyboardIcon = (ImageView) view.findViewById(R.id.keyboard);
            // The panel this listener uses is built just below, before any click can reach it.
            emojiButton.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    emojiPanel.toggleIcons(emojiIcon, keyboardIcon);
                }
            });
            emojiPanel = EmojiPanel.builder(team)
                    .setPanel(faceChooseLayout)
                    .setTrigger(emojiButton)
                    .setEditText(messageEdit)
                    .setIcons(emojiIcon, keyboardIcon)
                    .build();
        }
        imageButton = (ImageButton) view.findViewById(R.id.ib_drafts_image);
        cameraButton = (ImageButton) view.findViewById(R.id.ib_drafts_comera);
        boldButton = (ImageButton) view.findViewById(R.id.ib_drafts_bold);
        italicButton = (ImageButton) view.findViewById(R.id.ib_drafts_italic);
        underlineButton = (ImageButton) view.findViewById(R.id.ib_drafts_underline);
        // Every edit copies the plain text into htmlContent and then calls onContentChanged, the
        // hook where a subclass can react, for example by updating sendEnabled.
        messageEdit.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                htmlContent = s.toString();
                onContentChanged();
            }

        });
        // With the next two calls it lets the draft wrap over several lines.
        messageEdit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        messageEdit.setSingleLine(false);
        messageEdit.setHorizontallyScrolling(false);
        // All toolbar buttons share onClick, which tells them apart by view id.
        cancelText.setOnClickListener(this);
        sendText.setOnClickListener(this);
        imageButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        boldButton.setOnClickListener(this);
        italicButton.setOnClickListener(this);
        underlineButton.setOnClickListener(this);
    }

    protected abstract void onContentChanged();

    public void setTeam(TeamBase team)
    {
        this.team = team;
    }

    /**
     * Dispatches toolbar, cancel and send clicks by view id. Ids not listed fall to the default
     * case and are ignored.
     */
    @Override public void onClick(View v)
    {
        switch (v.getId())
        {
        // Each style button flips its style: the span is enabled exactly when the toggle reports
        // it is not yet applied in the editor.
        case R.id.ib_drafts_bold:
            StyleToggle boldToggle = new StyleToggle(Typeface.BOLD);
            messageEdit.setSpanEnabled(RichEditText.BOLD, !boldToggle.isApplied(messageEdit));
            break;
        case R.id.ib_drafts_italic:
            StyleToggle italicToggle = new StyleToggle(Typeface.ITALIC);
            messageEdit.setSpanEnabled(RichEditText.ITALIC, !italicToggle.isApplied(messageEdit));
            break;
        case R.id.ib_drafts_underline:
            UnderlineToggle underlineToggle = new UnderlineToggle();
            messageEdit.setSpanEnabled(RichEditText.UNDERLINE, !underlineToggle.isApplied(messageEdit));
            break;
        case R.id.ib_drafts_image:
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // Request codes 1 (gallery) and 2 (camera) pick the matching case in onActivityResult(int, int,
            // Intent).
            startActivityForResult(intent, 1);
            break;
        // No output Uri is passed, so the result carries only a small bitmap in its extras, which
        // case 2 reads.
        case R.id.ib_drafts_comera:
            startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), 2);
            break;
        // A new dialog is built on every cancel. A click on the left button finishes editing, and
        // either button dismisses the dialog. The keyboard is hidden so it does not cover the
        // dialog.
        case R.id.tv_cancel:
            confirmDialog = new MessageDialog(team, new MessageDialog.ButtonListener()
            {

                @Override public void onButtonClick(View view)
                {
                    if (view.getId() == R.id.left)
                    {
                        finishEditing();
                    }
                    confirmDialog.dismiss();
                }

            }, "取消发布", "", "确定", "继续编辑");
            confirmDialog.show();
            team.toggleSoftInput(false, messageEdit);
            break;
        case R.id.tv_send:
            // The send button stays unclickable until onNext or onError runs, so a second tap
            // cannot start a second post.
            if (sendEnabled)
            {
                sendText.setClickable(false);
                team.showRotatingView(loadingIcon);
                // Copies the text and spans on the main thread, so the IO-thread work reads a
                // snapshot and not the live Editable the user may keep typing into.
                final Spanned draftText = new SpannableString(messageEdit.getText());
                pendingRequest = rx.Observable.fromCallable(new Callable<JSONObject>()
                {

                    public JSONObject call()
                    {
                        htmlContent = draftText.toString();
                        // An empty draft skips all conversion and goes straight to buildPostJson.
                        if (!htmlContent.equals(""))
                        {
                            // HTML mode converts the styled snapshot itself, so bold, italic and
                            // underline survive into the markup.
                            if (htmlMode)
                            {
                                String formatHtml;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                {
                                    formatHtml = Html.toHtml(draftText, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
                                } else
                                {
                                    formatHtml = Html.toHtml(draftText);
                                }
                                // An ImageSpan built from a bitmap has no source, so toHtml writes
                                // each image as an img tag with src "null". replaceFirst fills
                                // these tags in imageKeys order, so each tag gets the right
                                // thumbnail only if keys appear in the text in insertion order. A
                                // key whose text was deleted is skipped and uses up no tag.
                                if (imageKeys.size() > 0)
                                {
                                    for (int i = 0; i < imageKeys.size(); i++)
                                    {
                                        if (htmlContent.contains(imageKeys.get(i)))
                                        {
                                            formatHtml = formatHtml.replaceFirst("<img src=\"null\">", "<img src=\"" + keyToThumb.get(imageKeys.get(i)) + "\"/>");
                                        }

                                    }
                                }
                                htmlContent = HtmlUtils.formatHtml(formatHtml);
                            } else
                            {
                                // Plain mode replaces the first occurrence of each key with an img
                                // tag and then converts. The SpannableString is built from a plain
                                // String, so style spans are not carried into this HTML.
                                if (imageKeys.size() > 0)
                                {
                                    for (int i = 0; i < imageKeys.size(); i++)
                                    {
                                        if (htmlContent.contains(imageKeys.get(i)))
                                        {
                                            // The key is a literal path, not a pattern
                                            htmlContent = htmlContent.replaceFirst(Pattern.quote(imageKeys.get(i)), "<img src=\"" + keyToThumb.get(imageKeys.get(i)) + "\"/>");
                                        }
                                    }
                                }
                                // From Android N on, the flag makes each line its own paragraph;
                                // older versions use the default conversion.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                {
                                    htmlContent = Html.toHtml(new SpannableString(htmlContent), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
                                } else
                                {
                                    htmlContent = Html.toHtml(new SpannableString(htmlContent));
                                }
                                htmlContent = HtmlUtils.formatHtml(htmlContent);
                            }
                        }
                        // Runs on the IO thread after htmlContent holds the final HTML, so the
                        // subclass's post can block here and read it.
                        return buildPostJson();
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>()
                {
                    @Override public void onCompleted()
                    {
                        // Noop
                    }

                    // Hides the spinner and makes send clickable again so the user can retry.
                    @Override public void onError(Throwable e)
                    {
                        team.hideRotatingView(loadingIcon);
                        sendText.setClickable(true);
                        team.showDefaultNetworkError();
                    }

                    // errno 0 means success: the server's errstr is shown, need_update and
                    // iseditsuccess are set to "1" in the host's request params, the keyboard is
                    // hidden and editing finishes. Any other errno only shows errstr. A reply
                    // without errno throws and ends in the catch.
                    @Override public void onNext(JSONObject result)
                    {
                        sendText.setClickable(true);
                        try
                        {
                            team.hideRotatingView(loadingIcon);
                            if (result.getInt("errno") == 0)
                            {
                                team.showShortToast(result.getString("errstr"));
                                team.requestParams.put("need_update", "1");
                                team.requestParams.put("iseditsuccess", "1");
                                team.toggleSoftInput(false, messageEdit);
                                finishEditing();
                            } else
                            {
                                team.showToast(result.getString("errstr"));
                            }

                        }
                        catch (Exception e)
                        {
                            team.showDefaultNetworkError();
                            e.printStackTrace();
                        }

                    }
                });
                // Collected so onDestroy can cancel a send that is still running.
                subscriptions.add(pendingRequest);
            }
            break;
        default:
            break;
        }
    }

    protected abstract void finishEditing();

    protected abstract JSONObject buildPostJson();

    /**
     * Dispatches on the request code chosen in onClick; other codes are ignored.
     */
    @Override public void onActivityResult(final int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
        // On Android M and later, resolvePath returns an empty path when it has to ask for storage
        // permission. The loading indicator is then hidden here, and onPermissionsGranted resumes
        // the upload from pendingUri.
        case 1:
            if (data != null)
            {
                try
                {
                    team.showLoading(getString(R.string.uploading_photos));
                    pendingUri = data.getData();
                    String value;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        value = resolvePath(pendingUri);
                    } else
                    {
                        value = FileUtils.getPathFromUri(team, pendingUri);
                    }
                    if (value != null && !value.equals(""))
                    {
                        localPaths.add(value);
                        final String localPath = value;
                        // Glide decodes the picked image and delivers it on the main thread. It is
                        // then width-limited and uploaded under its file path as the key.
                        Glide.with(team).load(pendingUri).asBitmap()
                                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>()
                                {
                                    @Override public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation)
                                    {
                                        Bitmap bitmap = BitmapUtil.limitWidth(resource);
                                        uploadAndInsert(bitmap, localPath);
                                    }

                                });
                    } else
                    {
                        team.hideLoading();
                    }
                } catch (Exception e)
                {
                    team.hideLoading();
                    e.printStackTrace();
                } catch (Error error)
                {
                    Toast toast = CustomDialogToast.makeCustomToast(team, "图片太大", 0, Toast.LENGTH_SHORT);
                    toast.show();
                    error.printStackTrace();
                }
                break;
            }
            break;
        // Handles a capture: the width-limited thumbnail is uploaded under a numbered key, and the
        // count grows before the key is built.
        case 2:
            // A cancelled capture, or one with no data or extras, counts nothing and shows no
            // loading indicator.
            if (resultCode == android.app.Activity.RESULT_OK && data != null && data.getExtras() != null)
            {
                team.showLoading(getString(R.string.uploading_photos));
                Bitmap limitBitmap = null;
                Bitmap sourceBitmap = (Bitmap) data.getExtras().get("data");
                limitBitmap = BitmapUtil.limitWidth(sourceBitmap);
                localImageCount++;
                // Camera photos have no file path, so they get a numbered placeholder key
                String value = "local" + localImageCount + "/local";
                localPaths.add(value);
                uploadAndInsert(limitBitmap, value);
            }
            break;
        }
    }

    /**
     * Uploads on an IO thread and handles the reply on the main thread. On errno 0 it inserts the
     * bitmap, resized to the host's image size, as a span over the key at the cursor, then records
     * the key's thumbnail URL. Another errno only hides the loading indicator. onError also shows
     * the network error.
     */
    protected void uploadAndInsert(final Bitmap bitmap, final String key)
    {
        pendingRequest = rx.Observable.fromCallable(new Callable<JSONObject>()
        {

            public JSONObject call()
            {
                return uploadImage(bitmap);
            }

        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Observer<JSONObject>()
        {
            @Override public void onCompleted()
            {
                // Noop
            }

            @Override public void onError(Throwable e)
            {
                team.hideLoading();
                team.showDefaultNetworkError();
            }

            @Override public void onNext(JSONObject result)
            {
                try
                {
                    team.hideLoading();
                    if (result.getInt("errno") == 0)
                    {
                        insertImageSpan(BitmapUtil.resizeBitmap(bitmap, team.imageWidth, team.imageHeight), key);
                        keyToThumb.put(key, result.getJSONObject("data").getString("thumbimg"));
                        // The original-size URL is stored under the most recent entry of
                        // localPaths.
                        keyToOrigin.put(localPaths.get(localPaths.size() - 1), result.getJSONObject("data").getString("orgimg"));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        subscriptions.add(pendingRequest);
    }

    /**
     * Runs inside the IO-thread callable of uploadAndInsert. It posts the bitmap as Base64
     * together with the host's teamid param and returns the server's JSON reply.
     */
    protected JSONObject uploadImage(Bitmap bitmap)
    {
        ApiClient apiClient = new ApiClient(team);
        JSONObject response = apiClient.uploadTopicImg(team.requestParams.get("teamid"),
                BitmapUtil.encodeBase64(bitmap));
        return response;
    }



    /**
     * Passes the result to the permissions helper, which calls back onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestId, permissions, grantResults);
        // Hand the result to the permissions helper, which calls back this fragment
        pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestId, permissions, grantResults, this);
    }

    /**
     * Code 1 is the request made by resolvePath. Now that reading is allowed, the saved pendingUri
     * is resolved and the gallery upload runs as in onActivityResult. If no path is found, nothing
     * happens; the loading indicator was already hidden.
     */
    @Override public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        if (requestCode == 1)
        {
            String value = FileUtils.getPathFromUri(team, pendingUri);
            if (value != null && !value.equals(""))
            {
                team.showLoading(getString(R.string.uploading_photos));
                localPaths.add(value);
                final String localPath = value;
                Glide.with(team).load(pendingUri).asBitmap()
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>()
                        {
                            @Override public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation)
                            {
                                Bitmap bitmap = BitmapUtil.limitWidth(resource);
                                uploadAndInsert(bitmap, localPath);
                            }

                        });
            }
        }
    }

    /**
     * Denial drops the picked image without any message.
     */
    @Override public void onPermissionsDenied(int requestCode, List<String> perms)
    {
    }

    /**
     * Inserts a newline, the span-covered key and another newline at the cursor. For example, with
     * the cursor at 5 and the 12-character key "local1/local", the newline goes at 5, the key at 6
     * to 17, and the second newline at 18. The key is added to imageKeys even before anything is
     * shown.
     */
    public void insertImageSpan(Bitmap bitmap, String path)
    {
        SpannableString ss = new SpannableString(path);
        imageKeys.add(ss.toString());
        ImageSpan span = new ImageSpan(team, bitmap, ImageSpan.ALIGN_BASELINE);
        ss.setSpan(span, 0, path.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 在当前光标处插入自己
        int start = messageEdit.getSelectionStart();
        Editable editable = messageEdit.getText();
        SpannableString ss1 = new SpannableString("\n");
        editable.insert(start, ss1);
        editable.insert(ss1.length() + start, ss);
        editable.insert(ss.length() + (start + ss1.length()), ss1);
        // Sets the editor's own Editable back again, then moves the cursor to the end of the text
        // and not to just after the image.
        messageEdit.setText(editable);
        messageEdit.setSelection(editable.length());
    }

    /**
     * With storage permission granted, it returns the file path of the Uri. Otherwise it asks for
     * permission with request code 1 and returns an empty path, which the caller treats as "not
     * yet".
     */
    private String resolvePath(Uri uri)
    {
        String path = "";
        if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(team, Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            path = FileUtils.getPathFromUri(team, uri);
        } else
        {
            pub.devrel.easypermissions.EasyPermissions.requestPermissions(this, getString(R.string.get_permission),
                    1,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        return path;
    }

    /**
     * Underline is not a Typeface style, so its state is checked through UnderlineSpan rather than
     * StyleToggle.
     */
    private static class UnderlineToggle extends SpanToggle<UnderlineSpan>
    {
        UnderlineToggle()
        {
            super(UnderlineSpan.class);
        }
    }
}
