/*
 * Hosts the messages screen as an activity group: a ScrollTab holds three swipeable screens, each
 * a blank placeholder until its first visit swaps in the window of a child activity started
 * through the local activity manager. Taps on a tab button or tab area, and swipes, all go through
 * onClick, which does that lazy loading and then scrolls the ScrollTab; its screen-change callback
 * recolors titles and tab buttons, moves the underline and hides that tab's new-message dot. The
 * intent supplies the start tab, a boolean array of dots to show and a source name kept in
 * preferences, which onStart checks on later starts to close the screen. A one-shot Timer hands a
 * message to a main-thread Handler that hides the first dot.
 */
package com.zenvivik.android.activity;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activitys.ContactListActivity;
import com.zenvivik.android.activitys.MessageCommentActivity;
import com.zenvivik.android.activitys.MessageNoticeActivity;
import com.zenvivik.android.activitys.MessagePrivateActivity;
import com.zenvivik.android.util.AppLog;
import com.zenvivik.android.view.ScrollTab;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 消息页
 * 里面有4个tab
 *
 */
public class MyMessages extends ActivityGroup implements View.OnClickListener {

    /**
     * Tag for the log calls in onClick, taken from the runtime class's simple name.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * Found in initTitleBar; its back icon and its label both close the screen.
     */
    protected RelativeLayout titleBar;
    //标题
    private TextView menuTextView;
    private ImageView menuButton;
    //tab部分
    private Button tab1Button;
    private Button tab2Button;
    private Button tab3Button;
    private Button tab4Button;
    private RelativeLayout tabLayout1;
    private RelativeLayout tabLayout2;
    private RelativeLayout tabLayout3;
    private RelativeLayout tabLayout4;
    /**
     * Underline marks, one per tab; after a screen change one is VISIBLE and the other three
     * INVISIBLE, so the row keeps its space.
     */
    private View indicator1;
    private View indicator2;
    private View indicator3;
    private View indicator4;
    /**
     * Start tab index read from the tabNum extra, 0 when absent; values 0 to 2 load a child
     * activity at startup.
     */
    private int currentTab = 0;
    /**
     * New-message dots, one per tab, separate from the underline marks; a dot is hidden for good
     * once its screen has been shown.
     */
    private View[] indicators = new View[4];
    private ScrollTab scrollTab;
    /**
     * view1 to view3 become the decor views of the child activities once onClick has started them;
     * while a field is null its ScrollTab slot still holds a blank placeholder.
     */
    private View view1, view2, view3, view4;
    private TextView titleMessage;
    private TextView titleSpeak;
    private TextView titleReply;
    private TextView titlePrivate;
    private RelativeLayout writePrivateLayout;
    /**
     * Lets onStart skip its close check on the start that follows onCreate, which has just written
     * topActivity.
     */
    private boolean firstStart = true;
    private SharedPreferences prefs;
    /**
     * Timer and task are created only when a dot is shown at creation; otherwise both stay null.
     */
    private Timer timer;
    private RefreshTask refreshTask;
    private Handler handler;


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_messages);

        initTitleBar(getApplicationContext());

        Intent intent=getIntent();
        // Index of the tab to open first; an absent extra gives 0.
        currentTab=intent.getIntExtra("tabNum", 0);

        prefs=getSharedPreferences("zenvivik", MODE_PRIVATE);
        try {
            String source=intent.getStringExtra("topActivity");
            if (source==null) {
                source="";
            }
            // A missing extra is stored as an empty string rather than skipped, so a name left
            // from an earlier open is overwritten; apply() writes in the background.
            prefs.edit().putString("topActivity",source).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Shown only while the second screen is current; a tap opens the contact list.
        writePrivateLayout = (RelativeLayout)findViewById(R.id.tv_messages_write_private);
        writePrivateLayout.setOnClickListener(this);

        // Must run before the timer below is scheduled, because RefreshTask sends through this
        // handler; created here on the main thread, the handler runs its messages there.
        initHandler();
        // If the msgType extra is absent the array is null, and the first index in the loop
        // throws; a shorter array throws at its end. The catch then leaves the remaining dots as
        // laid out.
        boolean[] isShowNewMessage=intent.getBooleanArrayExtra("msgType");
        try {


            indicators[0] = (View) findViewById(R.id.news_indicator1);
            indicators[1] = (View) findViewById(R.id.news_indicator2);
            indicators[2] = (View) findViewById(R.id.news_indicator3);
            indicators[3] = (View) findViewById(R.id.news_indicator4);

            for (int i = 0; i < 4; i++) {
                // Only indices 1 and 2 can show a dot here; index 0 is left for the handler to
                // hide and index 3 is never shown. For example, {true, true, false, true} shows
                // only the second dot.
                if (isShowNewMessage[i] && i != 0 && i != 3) {
                    indicators[i].setVisibility(View.VISIBLE);
                    // The first dot shown starts a single one-shot Timer, which stops itself once
                    // its task has run. After 500 ms the task posts message 1.
                    if (timer == null) {
                        refreshTask=new RefreshTask();
                        timer = new Timer();
                        timer.schedule(refreshTask, 500);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        titleMessage = (TextView) findViewById(R.id.type_title_message);
        titleSpeak = (TextView) findViewById(R.id.type_title_speak);
        titleReply = (TextView) findViewById(R.id.type_title_reply);
        titlePrivate = (TextView) findViewById(R.id.type_title_private);

        tab1Button = (Button) findViewById(R.id.tab1);
        tab2Button = (Button) findViewById(R.id.tab2);
        tab3Button = (Button) findViewById(R.id.tab3);
        tab4Button = (Button) findViewById(R.id.tab4);

        tab1Button.setOnClickListener(this);
        tab2Button.setOnClickListener(this);
        tab3Button.setOnClickListener(this);
        tab4Button.setOnClickListener(this);

        tabLayout1 = (RelativeLayout)findViewById(R.id.tab_1);
        tabLayout2 = (RelativeLayout)findViewById(R.id.tab_2);
        tabLayout3 = (RelativeLayout)findViewById(R.id.tab_3);
        tabLayout4 = (RelativeLayout)findViewById(R.id.tab_4);

        indicator1 =(View) findViewById(R.id.indicator1);
        indicator2  =(View) findViewById(R.id.indicator2);
        indicator3 =(View) findViewById(R.id.indicator3);
        indicator4 =(View) findViewById(R.id.indicator4);

        tabLayout1.setOnClickListener(this);
        tabLayout2.setOnClickListener(this);
        tabLayout3.setOnClickListener(this);
        tabLayout4.setOnClickListener(this);

        scrollTab = (ScrollTab)findViewById(R.id.container);



        LayoutInflater inflater = LayoutInflater.from(this);
        // These locals shadow the view1 to view3 fields, which therefore stay null and let onClick
        // replace each placeholder on first use.
        final View view1 = inflater.inflate(R.layout.whitebg, null);
        final View view2 = inflater.inflate(R.layout.whitebg, null);
        final View view3 = inflater.inflate(R.layout.whitebg, null);

        // Placeholders fill slots 0 to 2; onClick removes and re-adds at the same index, so this
        // order must hold.
        scrollTab.addScreen(view1);
        scrollTab.addScreen(view2);
        scrollTab.addScreen(view3);

        resetTabColors();
        Button currentTabButton = null;

        // Set before the callback below is installed, so this call cannot reach that listener.
        scrollTab.setmCurScreen(currentTab);

        // Default look for tab 0; the later code for tabs 1 and 2 overwrites these colors.
        titleReply.setTextColor(getResources().getColor(R.color.newblue));
        tab1Button.setTextColor(getResources().getColor(R.color.System_content_text_gray2));


        //ScrollTab内容滚动监听
        scrollTab.setOnScreenChangeCallBack(new ScrollTab.ScreenChangeCallback() {
            @Override
            public void onScreenChanged(int mCurScreem) {
                // Colors are reset, then the new screen's title and button turn newblue, its
                // underline shows and the others hide. Screen 0 maps to titleReply, 1 to
                // titleSpeak, 2 to titlePrivate and 3 to titleMessage.
                resetTabColors();
                // Hides the dot of the screen just reached; GONE, unlike the underline's
                // INVISIBLE, drops the dot out of the layout.
                indicators[mCurScreem].setVisibility(View.GONE);
                switch (mCurScreem){
                    case 0:{
                        titleReply.setTextColor(getResources().getColor(R.color.newblue));
                        titleSpeak.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        titlePrivate.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        titleMessage.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab1Button.setTextColor(getResources().getColor(R.color.newblue));
                        tab2Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab3Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab4Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        indicator1.setVisibility(View.VISIBLE);
                        indicator2.setVisibility(View.INVISIBLE);
                        indicator3.setVisibility(View.INVISIBLE);
                        indicator4.setVisibility(View.INVISIBLE);

                        writePrivateLayout.setVisibility(View.GONE);
                        break;
                    }
                    case 1:{
                        titleReply.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        titleSpeak.setTextColor(getResources().getColor(R.color.newblue));
                        titlePrivate.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        titleMessage.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab1Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab2Button.setTextColor(getResources().getColor(R.color.newblue));
                        tab3Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab4Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        indicator2.setVisibility(View.VISIBLE);
                        indicator1.setVisibility(View.INVISIBLE);
                        indicator3.setVisibility(View.INVISIBLE);
                        indicator4.setVisibility(View.INVISIBLE);

                        // The write-private button appears only on screen 1, which hosts the
                        // private-message activity.
                        writePrivateLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 2:{
                        titleReply.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        titleSpeak.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        titlePrivate.setTextColor(getResources().getColor(R.color.newblue));
                        titleMessage.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab1Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab2Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab3Button.setTextColor(getResources().getColor(R.color.newblue));
                        tab4Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        indicator3.setVisibility(View.VISIBLE);
                        indicator2.setVisibility(View.INVISIBLE);
                        indicator1.setVisibility(View.INVISIBLE);
                        indicator4.setVisibility(View.INVISIBLE);

                        writePrivateLayout.setVisibility(View.GONE);
                        break;
                    }
                    case 3:{
                        titleReply.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        titleSpeak.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        titlePrivate.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        titleMessage.setTextColor(getResources().getColor(R.color.newblue));
                        tab1Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab2Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab3Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                        tab4Button.setTextColor(getResources().getColor(R.color.newblue));
                        indicator4.setVisibility(View.VISIBLE);
                        indicator2.setVisibility(View.INVISIBLE);
                        indicator3.setVisibility(View.INVISIBLE);
                        indicator1.setVisibility(View.INVISIBLE);

                        writePrivateLayout.setVisibility(View.GONE);
                        break;
                    }
                }
            }

            @Override
            public void onScreenSelected(int mCurScreem) {
                // Routes swipes through onClick, so a screen reached by swiping gets its child
                // activity started as if its tab had been tapped; screen 3 has no case and nothing
                // happens.
                switch(mCurScreem){
                    case 0:
                        onClick(tab1Button);
                        break;
                    case 1:
                        onClick(tab2Button);
                        break;
                    case 2:
                        onClick(tab3Button);
                        break;
                }
            }
        });

        ////打开这个activity时的默认选择

        switch (currentTab){
            case 0:{
                currentTabButton=tab1Button;
                tab1Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                break;
            }
            case 1:{
                currentTabButton=tab2Button;
                tab2Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                break;
            }
            case 2:{
                currentTabButton=tab3Button;
                tab3Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
                break;
            }
            default:
                currentTabButton=null;
                break;
        }

        try{
            // With a null currentTabButton, v.getId() throws a NullPointerException that the catch
            // absorbs; no tab activity is started then.
            onClick(currentTabButton);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Repeats the styling onScreenChanged applies for screen 1, so the start tab looks the
        // same whether or not the ScrollTab fires that callback during onClick.
        if(currentTab==1){
            titleReply.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            titleSpeak.setTextColor(getResources().getColor(R.color.newblue));
            titlePrivate.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            titleMessage.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            tab1Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            tab2Button.setTextColor(getResources().getColor(R.color.newblue));
            tab3Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            tab4Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            indicator2.setVisibility(View.VISIBLE);
            indicator1.setVisibility(View.INVISIBLE);
            indicator3.setVisibility(View.INVISIBLE);
            indicator4.setVisibility(View.INVISIBLE);

            writePrivateLayout.setVisibility(View.VISIBLE);
        }
        // Same for screen 2; tab 0 keeps the colors set above and tab 3 gets no styling here.
        if(currentTab==2){
            titleReply.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            titleSpeak.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            titlePrivate.setTextColor(getResources().getColor(R.color.newblue));
            titleMessage.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            tab1Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            tab2Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            tab3Button.setTextColor(getResources().getColor(R.color.newblue));
            tab4Button.setTextColor(getResources().getColor(R.color.Forum_home_gray));
            indicator4.setVisibility(View.INVISIBLE);
            indicator2.setVisibility(View.INVISIBLE);
            indicator3.setVisibility(View.VISIBLE);
            indicator1.setVisibility(View.INVISIBLE);

            writePrivateLayout.setVisibility(View.GONE);
        }


    }




    @Override
    protected void onStart() {
        super.onStart();

        // Example: opened with topActivity equal to this class name, the first start passes; when
        // the user leaves and returns, onStart runs with firstStart false and the screen closes.
        // commit() writes synchronously, so both keys are cleared before finish.
        if (!firstStart&&prefs.getString("topActivity", "").equals("com.zenvivik.android.activity.MyMessages")) {
            prefs.edit().putString("topActivity", "").putString("topActivityId","").commit();
            finish();
        }

        firstStart=false;
    }

    /**
     * Runs on the Timer's background thread, so instead of touching views it sends message 1 to
     * the handler, which runs on the main thread.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            Message message = handler.obtainMessage();
            message.what = 1;
            message.sendToTarget();
            timer.cancel();
        }
    }

    private void initHandler() {
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 1 comes only from RefreshTask; any other code is ignored.
                switch (msg.what){
                    case 1:
                        indicators[0].setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }

            }
        };
    }

    /**
     * 将所有tab文字颜色重置为灰色
     */
    public void resetTabColors() {
        // Only the four tab buttons are reset; callers then set the selected one and the titles
        // and underlines themselves.
        tab1Button.setTextColor(getResources().getColor(
                R.color.System_title_text_gray));
        tab2Button.setTextColor(getResources().getColor(
                R.color.System_title_text_gray));
        tab3Button.setTextColor(getResources().getColor(
                R.color.System_title_text_gray));
        tab4Button.setTextColor(getResources().getColor(
                R.color.System_title_text_gray));
    }

    @Override
    public void onClick(View v) {
        // Each tab has two ids, the button and its surrounding layout, and both lead to the same
        // case.
        switch (v.getId()) {
            case R.id.tab1:
            case R.id.tab_1:{
                // First visit: the placeholder in slot 0 is removed, the child activity is started
                // under the id tab1, and its window's decor view takes the slot. Later visits skip
                // this and only scroll.
                if(view1==null){
                    AppLog.log(logTag, "===============>>初始化view1");
                    scrollTab.removeViewAt(0);
                    view1 = getLocalActivityManager().startActivity(
                            "tab1",
                            new Intent(this,MessageCommentActivity.class)).getDecorView();
                    scrollTab.addScreen(view1,0);
                }

                Log.i(logTag, "sl.moveToView(0)");
                scrollTab.moveToScreen(0);
                break;
            }


            case R.id.tab2:
            case R.id.tab_2:{
                // Same lazy swap for slot 1 with the private-message activity; the field keeps
                // later visits from removing the loaded view.
                if(view2==null){
                    AppLog.log(logTag, "===============>>初始化view2");
                    scrollTab.removeViewAt(1);
                    view2 = getLocalActivityManager().startActivity(
                            "tab2",
                            new Intent(this,MessagePrivateActivity.class)).getDecorView();
                    scrollTab.addScreen(view2,1);
                }
                scrollTab.moveToScreen(1);

                Log.i(logTag, "sl.moveToView(1)");
                break;
            }

            case R.id.tab3:
            case R.id.tab_3:{
                // Same lazy swap for slot 2 with the notice activity.
                if(view3==null){
                    AppLog.log(logTag, "===============>>初始化view3");
                    scrollTab.removeViewAt(2);
                    view3 = getLocalActivityManager().startActivity(
                            "tab3",
                            new Intent(this,MessageNoticeActivity.class)).getDecorView();
                    scrollTab.addScreen(view3,2);
                }

                Log.i(logTag, "sl.moveToView(2)");

                scrollTab.moveToScreen(2);
                break;
            }


            case R.id.tab4:
            case R.id.tab_4:{

                // No child activity is attached for this tab; the click only asks the ScrollTab
                // for screen 3.
                if(view4==null){
                }


                Log.i(logTag, "sl.moveToView(3)");

                scrollTab.moveToScreen(3);

                break;
            }

            case R.id.tv_messages_write_private:{
                // Opens the contact list as a separate activity with a slide-left transition; this
                // activity group stays beneath it.
                Intent intent=new Intent(this,ContactListActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            }
            default:
                break;
        }
    }

    public void initTitleBar(Context context) {

        titleBar = (RelativeLayout) findViewById(R.id.title_bar);

        // One listener serves both the icon and the label, closing the screen with a slide-right
        // transition.
        View.OnClickListener menuButtonClick = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MyMessages.this.finish();
                MyMessages.this.overridePendingTransition(
                        R.anim.push_right_in, R.anim.push_right_out);
            }
        };

        menuButton = (ImageView) titleBar
                .findViewById(R.id.menu_button);
        menuTextView = (TextView) titleBar
                .findViewById(R.id.menu_textview);
        menuTextView.setText("消息");
        menuButton.setOnClickListener(menuButtonClick);
        menuTextView.setOnClickListener(menuButtonClick);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 集成友盟统计
        MobclickAgent.onResume(this);
        // Umeng counts a return within 30000 ms, 30 seconds, of leaving as the same session.
        com.umeng.analytics.MobclickAgent.setSessionContinueMillis(30000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the onResume call so Umeng can time the visit.
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen with a slide-right transition; the key event is still passed
            // to the superclass afterwards.
            finish();

            this.overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
        }
        return super.onKeyDown(keyCode, event);
    }

}
