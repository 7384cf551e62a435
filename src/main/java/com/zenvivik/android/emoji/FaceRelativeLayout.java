/*
 * Emoji input panel wrapped around a text field. On inflation it builds one seven-column grid page
 * per emoji group from the shared EmojiParser lists. It places those pages in a ViewPager between
 * two blank edge pages, with a matching row of dot indicators, and wires clicks on the face button
 * and the text field. In editor mode the face button swaps the panel with the soft keyboard.
 * Tapping a grid cell inserts an emoji span at the cursor or, for the delete icon, removes the
 * preceding "[IMG]" tag, bracket or code point.
 */
package com.zenvivik.android.emoji;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenvivik.android.R;
import com.zenvivik.android.appwidget.ActivityNavigator;

import java.util.ArrayList;
import java.util.List;

public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ViewPager viewPager;
    /**
     * Pager pages in order: a blank view, one grid per emoji group, then another blank view;
     * indicatorViews holds one dot per entry so dot indices match pager positions.
     */
    private ArrayList<View> pageViews;
    private ArrayList<ImageView> indicatorViews;
    private LinearLayout indicatorContainer;
    private RelativeLayout facePanel;
    private ImageButton faceButton;
    private EditText editText;
    /**
     * Adapter i backs the grid at pager position i + 1, because of the leading blank page.
     */
    private List<EmojiAdapter> emojiAdapters;
    private OnCorpusSelectedListener corpusListener;
    private JoinForumListener joinForumListener;
    /**
     * Index into emojiAdapters, one less than the pager position of the grid on screen.
     */
    private int currentPage = 0;
    /**
     * When false, the face button only forwards to joinForumListener instead of toggling the
     * panel.
     */
    private boolean editor = false;
    private List<List<EmojiItem>> emojiGroups;
    private Context context;
    private ListView listView;
    public FaceRelativeLayout(Context context) {
        super(context);
        this.context = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
    }

    public FaceRelativeLayout(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.context = context;
    }

    public void setOnCorpusSelectedListener( OnCorpusSelectedListener listener){
        corpusListener = listener;
    }

    public void setIsEditor(boolean isEditor) {
        editor = isEditor;
    }

    public void setJoinForum(JoinForumListener j) {
        joinForumListener = j;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The parser is a shared singleton loaded only while its list is still empty, so later
        // inflations reuse the same groups; this must run before initViews, which builds the grids
        // from them.
        if ( EmojiParser.getInstance().emojiLists.size() == 0 )
            EmojiParser.getInstance().load(context);
        emojiGroups = EmojiParser.getInstance().emojiLists;
        initViews();
    }

    /**
     * Makes this layout the click listener of the given field; findViews looks one up in the
     * layout only if none has been set by the time inflation finishes.
     */
    public void setEditText(EditText e) {
        editText = e;
        editText.setOnClickListener(this);
    }

    private void initViews() {
        // Order matters: initIndicators creates one dot per entry of pageViews, which
        // initEmojiGrids fills, and initPager needs both the pages and the dots.
        findViews();
        initEmojiGrids();
        initIndicators();
        initPager();
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_face:
                // In editor mode the button toggles between the emoji panel and the soft keyboard,
                // swapping its icon to match.
                if (editor) {
                    if (facePanel.getVisibility() == View.VISIBLE) {
                        facePanel.setVisibility(View.GONE);
                        faceButton.setBackgroundResource(R.drawable.send_face);
                        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(editText, 0);
                    } else {
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        // The keyboard is asked to hide first, and the panel is shown 40 ms later
                        // through the panel's message queue rather than in the same pass.
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                        facePanel.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                facePanel.setVisibility(View.VISIBLE);
                                faceButton.setBackgroundResource(R.drawable.send_face_b);
                            }
                        }, 40);
                        if (listView != null) {
                            listView.setSelection(130);
                        }
                    }
                } else {
                    // Outside editor mode the button only notifies the join listener, so
                    // setJoinForum must have been called first.
                    joinForumListener.onJoinForum();
                }
                break;
            case R.id.et_user_speak_content:
                // Tapping the text field always closes the panel, but the icon is reset only when
                // the panel was open.
                if (facePanel.getVisibility() == View.VISIBLE)
                    faceButton.setBackgroundResource(R.drawable.send_face);
                facePanel.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Hides the face panel if it is visible
     *
     * @return  whether the panel was hidden
     */
    public boolean hideFacePanel() {
        // Leaves the face button icon unchanged; resetFaceButton restores it separately.
        boolean isHide = false;
        if (facePanel.getVisibility() == View.VISIBLE) {
            facePanel.setVisibility(View.GONE);
            isHide = true;
        }
        return isHide;
    }

    /**
     * set clickable for the edit text
     */
    public void setFaceClickable(boolean isClickable) {
        editText.setClickable(isClickable);
    }

    public void setBtnFaceClickable(boolean isClickable) {
        faceButton.setClickable(isClickable);
    }

    public void resetFaceButton() {
        faceButton.setBackgroundResource(R.drawable.send_face);
    }
    /**
     * Find views from XML
     */
    private void findViews() {
        viewPager = (ViewPager) findViewById(R.id.vp_contains);
        // A field supplied through setEditText before this point is kept; otherwise the layout's
        // own field is used and gets this click listener.
        if(editText == null) {
            editText = (EditText) findViewById(R.id.et_user_speak_content);
            editText.setOnClickListener(this);
        }
        indicatorContainer = (LinearLayout) findViewById(R.id.iv_image);
        faceButton = (ImageButton) findViewById(R.id.btn_face);
        faceButton.setOnClickListener(this);
        facePanel = (RelativeLayout) findViewById(R.id.ll_facechoose);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Init emojis to adapter
     */
    private void initEmojiGrids() {
        // The blank pages at both ends give a swipe past the first or last grid somewhere to land,
        // from which onPageSelected bounces back.
        pageViews = new ArrayList<View>();


        // left blank page
        View nullView = new View(context);
        nullView.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView);

        emojiAdapters = new ArrayList<EmojiAdapter>();
        for (int i = 0; i < emojiGroups.size(); i++) {

            // per row has seven columns
            GridView view = new GridView(context);
            EmojiAdapter adapter = new EmojiAdapter(context, emojiGroups.get(i));
            view.setAdapter(adapter);
            emojiAdapters.add(adapter);
            // Every grid shares this layout as its item-click listener, which tells grids apart
            // only through currentPage.
            view.setOnItemClickListener(this);
            view.setNumColumns(7);
            view.setBackgroundColor(0xFFF2F2F2);
            view.setHorizontalSpacing(1);
            view.setVerticalSpacing(1);
            view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            view.setCacheColorHint(Color.TRANSPARENT);
            // spacing is 20 dp in pixels. It sets the row spacing and the top and bottom padding,
            // with a third of it at the sides.
            int spacing = ActivityNavigator.dpToPx(context, 20.0F);
            view.setVerticalSpacing(spacing);
            view.setPadding(spacing/3, spacing, spacing/3, spacing);
            view.setSelector(new ColorDrawable(Color.TRANSPARENT));
            view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            view.setGravity(Gravity.CENTER);
            pageViews.add(view);
        }

        // right blank page
        View nullView2 = new View(context);
        nullView2.setBackgroundColor(Color.TRANSPARENT);
        pageViews.add(nullView2);
    }

    /**
     * Init indicatior images
     */
    private void initIndicators() {
        indicatorViews = new ArrayList<ImageView>();
        // The blank pages get dots too, so indicator indices line up with pager positions.
        for (int i = 0; i < pageViews.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setBackgroundResource(R.drawable.guide_circle_bg_s);
            android.widget.LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			// Dots are a third of p, the pixel size of 20 dp, with 10 px side margins; if p is 40,
			// each dot is 13 px square.
			int p = ActivityNavigator.dpToPx(context, 20.0F);
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = p/3;
			layoutParams.height = p/3;
			indicatorContainer.addView(imageView, layoutParams);
            // Dots for the blank edge pages are hidden, and the dot of the first grid starts
            // highlighted.
            if (i == 0 || i == pageViews.size() - 1) {
                imageView.setVisibility(View.GONE);
            }
            if (i == 1) {
                imageView.setBackgroundResource(R.drawable.guide_circle_bg_b);
            }
            indicatorViews.add(imageView);
        }
    }

    /**
     * Init viewpager
     */
    private void initPager() {
        viewPager.setAdapter(new com.zenvivik.android.adapter.ViewListPagerAdapter(pageViews));
        // The pager opens on the first grid; the listener is attached afterwards, so currentPage
        // is set to match by hand.
        viewPager.setCurrentItem(1);
        currentPage = 0;
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Pager position minus the leading blank page gives the adapter index; on page 0
                // this is briefly -1.
                currentPage = arg0 - 1;
                selectIndicator(arg0);
                // Landing on a blank page bounces back to its neighbouring grid, and
                // setCurrentItem re-enters this listener with that grid's position. With 3 groups
                // there are 5 pages, so selecting page 4 sends the pager to page 3, and selecting
                // page 0 sends it to page 1.
                if (arg0 == indicatorViews.size() - 1 || arg0 == 0) {
                    if (arg0 == 0) {
                        viewPager.setCurrentItem(arg0 + 1);
                        indicatorViews.get(1).setBackgroundResource(R.drawable.guide_circle_bg_b);
                    } else {
                        viewPager.setCurrentItem(arg0 - 1);
                        indicatorViews.get(arg0 - 1).setBackgroundResource(R.drawable.guide_circle_bg_b);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Set current indicator
     */
    public void selectIndicator(int position) {
        // Index 0 is skipped because its dot stays hidden; the last dot is hidden too, but it
        // still gets reset here.
        for (int i = 1; i < indicatorViews.size(); i++) {
            if (position == i) {
                indicatorViews.get(i).setBackgroundResource(R.drawable.guide_circle_bg_b);
            } else {
                indicatorViews.get(i).setBackgroundResource(R.drawable.guide_circle_bg_s);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // currentPage picks the adapter of the grid on screen, and position is the cell within
        // that grid.
        EmojiItem data = (EmojiItem)emojiAdapters.get(currentPage).getItem(position);
        // if goes to delete button
        int delId = R.drawable.face_del_icon;
        if (data.getResId() == delId) {
            int selection = editText.getSelectionStart();
            String text = editText.getText().toString();
            // With the cursor at the very start, nothing is deleted.
            if (selection > 0) {
                // lastString runs from just before the cursor to the end of the text, so it equals
                // "]" only when the cursor is at the end; a ']' before a cursor in mid-text is
                // handled by the next branch.
                String lastString = text.substring(selection - 1);
                Editable ea = editText.getText();
                if ("]".equals(lastString)) {
                    int start = text.lastIndexOf("[IMG]");
                    int end = selection;
                    // The whole tag is deleted when the nearest earlier ']' is the one closing
                    // "[IMG]". For "hi[IMG]abc]" with the cursor at 11, start is 2, the earlier
                    // ']' sits at 6 = start + 4, and 2 to 11 is removed, leaving "hi".
                    if (start != -1 && text.lastIndexOf(']', selection - 2) == start + 4) {
                        ea.delete(start, end);
                        return;
                    }
                    // With no "[IMG]" tag ending at the cursor, only the ']' itself is removed.
                    ea.delete(selection - 1, selection);
                }
                else if (lastString.startsWith("]")) {
                    // The search for "[IMG]" is limited to the text before the cursor, because
                    // text follows the cursor here.
                    int start = text.substring(0, selection).lastIndexOf("[IMG]");
                    int end = selection;
                    if (start != -1 && text.lastIndexOf(']', selection - 2) == start + 4) {
                        ea.delete(start, end);
                        return;
                    }
                    ea.delete(selection - 1, selection);
                }
                else {
                    // Steps back one code point so that a surrogate pair goes as a unit: for "a"
                    // followed by a supplementary-plane character with the cursor at 3, it deletes
                    // 1 to 3.
                    ea.delete(text.offsetByCodePoints(selection, -1), selection);
                }
            }
        }
        // The delete branch falls through to here, and an item with an empty character inserts
        // nothing.
        if (!TextUtils.isEmpty(data.getCharacter())) {
            // The listener, when set, is told of the emoji before its span goes in at the cursor.
            if (corpusListener != null)
                corpusListener.onCorpusSelected(data);
            SpannableString ss = EmojiParser.getInstance().createFaceSpan(getContext(), data.getResId(), data.getCharacter());
            int index = editText.getSelectionStart();
            Editable edit = editText.getText();
            edit.insert(index, ss);
        }
    }

    public interface OnCorpusSelectedListener {
        void onCorpusSelected(EmojiItem emoji);
    }

    public interface JoinForumListener {
        void onJoinForum();
    }
}
