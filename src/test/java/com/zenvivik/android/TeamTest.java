package com.zenvivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zenvivik.android.activity.MyHome;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.server.TeamState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The team jobs: the team tab, invitations, codes, founding a team, finding teams, the team home, members. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest extends ServerTestBase {

    private static TeamState state() {
        return server.store().team;
    }

    /** The team tab of the user's home, once its list has come from the server. */
    private static View teamTab(String phone, String password) {
        MyHome home = logInToHome(phone, password);
        ViewPager pager = home.findViewById(R.id.vp_view_pager);
        home.findViewById(R.id.ll_team_foot).performClick();
        waitFor("team tab", () -> tabPage(pager, R.id.lv_team_list) != null);
        View list = tabPage(pager, R.id.lv_team_list);
        while (list.getParent() != pager) {
            list = (View) list.getParent();
        }
        View page = list;
        waitFor("team list", () -> ((android.widget.ListView) page.findViewById(R.id.lv_team_list)).getAdapter() != null
                && page.findViewById(R.id.lv_team_list).isShown());
        return page;
    }

    /** The TeamBase the app started, started. */
    private static TeamBase startedTeamBase() {
        Intent intent = waitForStarted(TeamBase.class);
        return Robolectric.buildActivity(TeamBase.class, intent).setup().get();
    }

    /** The first shown TextView under root whose text contains text, or null. */
    private static TextView text(View root, String text) {
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void dump(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " shown=" + v.isShown() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    private static TextView waitForText(View root, String text) {
        try { waitFor("\"" + text + "\"", () -> text(root, text) != null); } catch (AssertionError e) { dump(root, ""); throw e; }
        return text(root, text);
    }

    /** Scrolls the list, as a user does, until a row shows text. */
    private static TextView inList(View root, int listId, String text) {
        AbsListView list = root.findViewById(listId);
        int[] position = {0};
        waitFor("\"" + text + "\" in the list", () -> {
            if (text(list, text) != null) {
                return true;
            }
            list.setSelection(position[0]++ % Math.max(1, list.getCount()));
            return false;
        });
        return text(list, text);
    }

    /** The row (child of the list's parent chain) holding text. */
    private static View rowOf(View root, String text, int containerId) {
        View view = waitForText(root, text);
        while (view.findViewById(containerId) == null || view.findViewById(containerId) == view) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void teamTabListsMyTeamsAndAnswersInvitations() {
        View tab = teamTab("13800000000", "123456");
        inList(tab, R.id.lv_team_list, "星火销售一部");
        inList(tab, R.id.lv_team_list, "飞鹰团队");
        long waiting = state().invites.stream().filter(i -> i.telphone.equals("13800000000") && i.status == 0).count();
        assertEquals(waiting + "个新邀请", ((TextView) tab.findViewById(R.id.tv_team_invite)).getText().toString());

        rowOf(tab, "长风营销团队", R.id.tv_yes).findViewById(R.id.tv_yes).performClick();
        waitFor("joined", () -> state().member(state().team(3), 1) != null);
        waitForText(tab, "已同意");
        rowOf(tab, "蓝海精英会", R.id.tv_ignore).findViewById(R.id.tv_ignore).performClick();
        waitFor("ignored", () -> state().invites.stream().anyMatch(i -> i.inviteid == 302 && i.status == 2));
        // The page reloads: the answered invitations are gone, the new team is listed.
        waitFor("invitations answered", () -> text(tab, "蓝海精英会") == null && text(tab, "长风营销团队") == null);
        inList(tab, R.id.lv_team_list, "长风营销团队");
        assertEquals((waiting - 2) + "个新邀请", ((TextView) tab.findViewById(R.id.tv_team_invite)).getText().toString());
    }
}
