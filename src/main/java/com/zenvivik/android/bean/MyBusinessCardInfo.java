/*
 * Holds a user's card account summary: VIP level, status, start, end and length as strings, an
 * avatar, and int counts for cards, templates, allowances and info entries under review, refused,
 * used and in total. It only stores values; any relation between the counts, such as used versus
 * total, is left to the callers that fill it.
 */
package com.zenvivik.android.bean;

public class MyBusinessCardInfo {
	/**
	 * status starts at -1 while every count starts at 0, so an unfilled object shows zero usage
	 * but an unset status.
	 */
	private int status = -1;
	private String viplevel= "";
	private String vipstatus= "";
	private String avatar= "";
	private int cardnum= 0;
	private int allownum= 0;
	private int allowinfonum = 0;
	private int cardtempnum = 0;
	/**
	 * The underscore-named VIP fields are reached through camel-case accessors, e.g. getVipStart
	 * returns vip_start; the strings are stored as given, with no date parsing.
	 */
	private String vip_start = "";
	private String vip_end = "";
	private String vip_len = "";
	private int inforefusenum = 0;
	private int inforeviewnum = 0;
	private int infonum = 0;
	private int useinfonum =0;
	private int cardtotalnum =0;
	private int usecardnum =0;

	/**
	 * useinfonum, cardtotalnum and usecardnum come first but follow the same plain get and set
	 * pattern as the other counts.
	 */
	public int getUseinfonum() {
		return useinfonum;
	}
	public void setUseinfonum(int useinfonum) {
		this.useinfonum = useinfonum;
	}
	public int getCardtotalnum() {
		return cardtotalnum;
	}
	public void setCardtotalnum(int cardtotalnum) {
		this.cardtotalnum = cardtotalnum;
	}
	public int getUsecardnum() {
		return usecardnum;
	}
	public void setUsecardnum(int usecardnum) {
		this.usecardnum = usecardnum;
	}

	public int getCardtempnum() {
		return cardtempnum;
	}
	public void setCardtempnum(int cardtempnum) {
		this.cardtempnum = cardtempnum;
	}
	public int getAllowinfonum() {
		return allowinfonum;
	}
	public int getInfonum() {
		return infonum;
	}
	public void setAllowinfonum(int allowinfonum) {
		this.allowinfonum = allowinfonum;
	}
	public void setInfonum(int infonum) {
		this.infonum = infonum;
	}
	public String getVipStart() {
		return vip_start;
	}
	public void setVipStart(String vip_start) {
		this.vip_start =  vip_start;
	}
	public String getVipEnd() {
		return vip_end;
	}
	public void setVipEnd(String vip_end) {
		this.vip_end = vip_end;
	}
	public String getVipLen() {
		return vip_len;
	}
	public void setVipLen(String vip_len) {
		this.vip_len = vip_len;
	}

	public  int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getViplevel() {
		return viplevel;
	}
	public void setViplevel(String viplevel) {
		this.viplevel = viplevel;
	}
	public String getVipstatus() {
		return vipstatus;
	}
	public void setVipstatus(String vipstatus) {
		this.vipstatus = vipstatus;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public int getCardnum() {
		return cardnum;
	}
	public void setCardnum(int cardnum) {
		this.cardnum = cardnum;
	}
	public int getAllownum() {
		return allownum;
	}
	public void setAllownum(int allownum) {
		this.allownum = allownum;
	}
	public int getInforefusenum() {
		return inforefusenum;
	}
	public void setInforefusenum(int inforefusenum) {
		this.inforefusenum = inforefusenum;
	}
	public int getInforeviewnum() {
		return inforeviewnum;
	}
	public void setInforeviewnum(int inforeviewnum) {
		this.inforeviewnum = inforeviewnum;
	}

}
