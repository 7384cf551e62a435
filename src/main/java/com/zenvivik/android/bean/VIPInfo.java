/*
 * Stores a VIP level, status, start, end and length as strings that start empty, with the same
 * accessor names MyBusinessCardInfo uses for its VIP fields; get and set only copy the value, so
 * an empty string means never set.
 */
package com.zenvivik.android.bean;

public class VIPInfo {
	private String viplevel= "";
	private String vipstatus= "";
	private String vip_start = "";
	private String vip_end = "";
	private String vip_len = "";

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
}
