/*
 * Data holder for one team's summary: its id, cover image, name, leader's nickname, member counts,
 * and whether the user it was built for leads it. Each field has an unchecked getter and setter.
 */
package com.zenvivik.android.bean.team;

/**
 * 功能：团队信息
 */

public class TeamInfo {

    /**
     * Starts at -1 rather than Java's default of 0, so an instance whose id was never set can be
     * told apart from one given id 0.
     */
    private int teamid=-1;                 //战队ID
    private String teamimg;             //战队封面图
    private String teamname;            //战队名称
    private String leadername;          //队长昵称
    /**
     * Both member counts are Strings, not ints, so they are stored exactly as received and must be
     * parsed before any numeric comparison.
     */
    private String usernum;             //队员数
    private String allowusernum;        //允许成员数
    private int isleader;               //是否是队长（1：是 0：不是）

    public int getTeamid() {
        return teamid;
    }

    public void setTeamid(int teamid) {
        this.teamid = teamid;
    }

    public String getTeamimg() {
        return teamimg;
    }

    public void setTeamimg(String teamimg) {
        this.teamimg = teamimg;
    }

    public String getTeamname() {
        return teamname;
    }

    public void setTeamname(String teamname) {
        this.teamname = teamname;
    }

    public String getLeadername() {
        return leadername;
    }

    public void setLeadername(String leadername) {
        this.leadername = leadername;
    }

    public String getUsernum() {
        return usernum;
    }

    public void setUsernum(String usernum) {
        this.usernum = usernum;
    }

    public String getAllowusernum() {
        return allowusernum;
    }

    public void setAllowusernum(String allowusernum) {
        this.allowusernum = allowusernum;
    }

    public int getIsleader() {
        return isleader;
    }

    public void setIsleader(int isleader) {
        this.isleader = isleader;
    }
}
