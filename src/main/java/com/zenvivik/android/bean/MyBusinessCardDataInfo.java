/*
 * Stores one business card's details as strings that start empty (name, phone, QQ and WeChat
 * handles, card URL and URL name, company, position, province and its display string, QR code,
 * description) plus an int status starting at -1. Only getters and setters exist, so any field the
 * caller never sets reads as "" rather than null.
 */
package com.zenvivik.android.bean;

public class MyBusinessCardDataInfo {
	private String showname = "";
	private String telphone = "";
	private String qqnumber = "";
	private String wechat = "";
	private String urlname = "";
	private String cardurl = "";
	private String companyname = "";
	private String position = "";
	private String province = "";
	private String qrcode = "";
	private String description = "";
	private String provincestr ="";
	private int status = -1;
	/**
	 * infoid has no accessor of its own: getVipLen and setVipLen are the only methods that read
	 * and write it, so code after the info id must call them.
	 */
	private String infoid = "";

	public String getVipLen() {
		return infoid;
	}
	public void setVipLen(String infoid) {
		this.infoid = infoid;
	}
	public String getShowname() {
		return showname;
	}
	public void setShowname(String showname) {
		this.showname = showname;
	}
	public String getTelphone() {
		return telphone;
	}
	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}
	public String getQQnumber() {
		return qqnumber;
	}
	/**
	 * The parameter is spelled qQnumber, so the assignment needs no this prefix; it still writes
	 * the qqnumber field.
	 */
	public void setQQnumber(String qQnumber) {
		qqnumber = qQnumber;
	}
	public String getWechat() {
		return wechat;
	}
	public void setWechat(String wechat) {
		this.wechat = wechat;
	}
	public String getUrlname() {
		return urlname;
	}
	public void setUrlname(String urlname) {
		this.urlname = urlname;
	}
	public String getCardurl() {
		return cardurl;
	}
	public void setCardurl(String cardurl) {
		this.cardurl = cardurl;
	}
	public String getCompanyname() {
		return companyname;
	}
	public void setCompanyname(String companyname) {
		this.companyname = companyname;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getQrcode() {
		return qrcode;
	}
	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getProvincestr() {
		return provincestr;
	}
	public void setProvincestr(String provincestr) {
		this.provincestr = provincestr;
	}


	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
