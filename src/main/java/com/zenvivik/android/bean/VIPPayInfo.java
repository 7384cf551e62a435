/*
 * Describes one VIP payment option by type, month length, display string and original and current
 * price, all kept as strings. No field has an initializer, so each reads null until set, and
 * prices must be parsed before any arithmetic.
 */
package com.zenvivik.android.bean;

public class VIPPayInfo {

	private String type;
	private String monthlen;
	private String typestr;
	private String org_price;
	private String now_price;
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getMonthlen() {
		return monthlen;
	}
	public void setMonthlen(String monthlen) {
		this.monthlen = monthlen;
	}
	public String getTypestr() {
		return typestr;
	}
	public void setTypestr(String typestr) {
		this.typestr = typestr;
	}
	public String getOrgPrice() {
		return org_price;
	}
	public void setOrgPrice(String org_price) {
		this.org_price = org_price;
	}
	public String getNowPrice() {
		return now_price;
	}
	public void setNowPrice(String now_price) {
		this.now_price = now_price;
	}

}
