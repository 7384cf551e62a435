package com.zenvivik.android;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenvivik.android.activity.MyHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home host and what its home page offers. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerTestBase {

    @Test
    public void eachTabShowsItsActivity() {
        MyHome home = logInToHome();
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        int[][] tabs = {{R.id.ll_team_foot, R.id.lv_team_list}, {R.id.ll_message_foot, R.id.lv_news_list}, {R.id.ll_my_foot, R.id.list}};
        for (int[] tab : tabs) {
            home.findViewById(tab[0]).performClick();
            waitFor("tab page", () -> tabPage(pager, tab[1]) != null);
        }
        assertEquals(3, pager.getCurrentItem());
    }
}
