/*
 * Displays a team's introduction read entirely from the TeamBase activity's requestParams: name,
 * leader, description and member count, plus optional tags and location. taglist holds a JSON
 * array string, which is parsed and shown as chips in a TagFlowLayout. The optional block is
 * hidden when taglist is "[]" and areastr is empty; otherwise the tag row and the location row are
 * each hidden on their own when empty. Back pops the fragment through the activity.
 */
package com.zenvivik.android.team.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvivik.android.R;
import com.zenvivik.android.activity.TeamBase;
import com.zenvivik.android.fragment.BaseFragment;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TeamDescriptionFragment extends BaseFragment {
    private TeamBase team;
    private TextView teamNameView, teamLeaderView, teamCountView, descriptionView, locationView;
    private TagFlowLayout tagLayout;
    private LinearLayout tagContainer, infoContainer;
    private RelativeLayout locationLayout;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_team_description;
    }

    @Override
    protected void initContent(View view, Bundle savedInstanceState) {
        team = (TeamBase) getActivity();

        titleText.setText("团队介绍");

        teamNameView = (TextView) view.findViewById(R.id.teamname);
        teamLeaderView = (TextView) view.findViewById(R.id.teamleader);
        teamCountView = (TextView) view.findViewById(R.id.teamcount);
        descriptionView = (TextView) view.findViewById(R.id.description);
        tagLayout = (TagFlowLayout) view.findViewById(R.id.tag);
        tagContainer = (LinearLayout) view.findViewById(R.id.ll_tag);
        locationLayout = (RelativeLayout) view.findViewById(R.id.rl_location);
        infoContainer = (LinearLayout) view.findViewById(R.id.dispensable);
        locationView = (TextView) view.findViewById(R.id.location);

        teamNameView.setText(team.requestParams.get("teamname"));
        teamLeaderView.setText(team.requestParams.get("leadername"));
        descriptionView.setText(team.requestParams.get("description"));
        // The count is wrapped as 共N人, e.g. usernum "12" shows 共12人.
        teamCountView.setText("共" + team.requestParams.get("usernum") + "人");

        // The outer test only matches taglist exactly "[]". With taglist "" and an empty area it
        // falls through, the inner checks hide both rows, and infoContainer stays visible but
        // empty.
        if (team.requestParams.get("taglist").equals("[]")
                && team.requestParams.get("areastr").equals("")) {
            infoContainer.setVisibility(View.GONE);
        } else {
            if (team.requestParams.get("taglist").equals("[]")
                    || team.requestParams.get("taglist").equals("")) {
                tagContainer.setVisibility(View.GONE);
            } else {
                final List<String> mVals = new ArrayList<>();
                // If parsing fails partway, the strings read before the error stay in mVals and
                // the adapter is still set with them, possibly with none.
                try {
                    JSONArray array = new JSONArray(team.requestParams.get("taglist"));
                    for (int i = 0; i < array.length(); i++) {
                        mVals.add(array.getString(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TagAdapter adapter = new TagAdapter<String>(mVals) {
                    @Override
                    public View getView(FlowLayout parent, int position, String s) {
                        LayoutInflater inflater = LayoutInflater.from(team);
                        // attachToRoot is false, so the chip takes tagLayout's layout params but
                        // is returned unattached for the flow layout to add.
                        View tagView = inflater.inflate(R.layout.fragment_join_team_tag, tagLayout, false);
                        TextView tv = (TextView) tagView.findViewById(R.id.text);
                        tv.setText(mVals.get(position));
                        return tagView;
                    }
                };
                tagLayout.setAdapter(adapter);
            }
            // An empty area hides only the location row; the tag row is unaffected.
            if (team.requestParams.get("areastr").equals("")) {
                locationLayout.setVisibility(View.GONE);
            } else {
                locationView.setText(team.requestParams.get("areastr"));
            }
        }
    }

    @Override
    protected void goBack() {
        if (team != null) {
            team.popFragment();
        }
    }
}
