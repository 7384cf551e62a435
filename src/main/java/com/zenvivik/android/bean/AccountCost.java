/*
 * Holds per-account amounts as doubles (kcoin and diamond balances, their costs, and the
 * bg-prefixed cost pair), an int scroll position and top offset, a clicked card id and a frommine
 * flag, read and written through plain getters and setters with no logic between them. Every
 * numeric field starts at -1 and the flag at false, so a value never set reads back as -1, not 0.
 */
package com.zenvivik.android.bean;

public class AccountCost {
	/**
	 * The amounts are doubles, so fractional values pass through the setters and getters
	 * unchanged.
	 */
	private double kcoin  = -1;
	private double diamond  = -1;
	private boolean frommine   = false;
	private double costkcoin = -1;
	private double costdiamond = -1;
	private double bgcostkcoin = -1;
	private double bgcostdiamond = -1;
	/**
	 * Both scroll values start at -1, so a caller that reads -1 has a value no setter wrote,
	 * unless -1 itself was set.
	 */
	private int scrollPos = -1;
	private int scrollTop = -1;
	/**
	 * Starts null, unlike the numeric fields, until setClickCardId is called.
	 */
	private String clickCardId;

	public int getScrollPos() {
		return scrollPos;
	}
	public void setScrollPos(int scrollPos) {
		this.scrollPos = scrollPos;
	}
	public int getScrollTop() {
		return scrollTop;
	}
	public void setScrollTop(int scrollTop) {
		this.scrollTop = scrollTop;
	}
	public double getKcoin() {
		return kcoin;
	}
	public void setKcoin(double kcoin) {
		this.kcoin = kcoin;
	}

	public double getDiamond() {
		return diamond;
	}
	public void setDiamond(double diamond) {
		this.diamond = diamond;
	}
	public boolean isFromMine() {
		return frommine;
	}
	public void setFromMine(boolean frommine) {
		this.frommine = frommine;
	}
	public double getCostkcoin() {
		return costkcoin;
	}
	public void setCostkcoin(double costkcoin) {
		this.costkcoin = costkcoin;
	}
	public double getCostdiamond() {
		return costdiamond;
	}
	public void setCostdiamond(double costdiamond) {
		this.costdiamond = costdiamond;
	}
	public double getBgcostkcoin() {
		return bgcostkcoin;
	}
	public void setBgcostkcoin(double bgcostkcoin) {
		this.bgcostkcoin = bgcostkcoin;
	}
	public double getBgcostdiamond() {
		return bgcostdiamond;
	}
	public void setBgcostdiamond(double bgcostdiamond) {
		this.bgcostdiamond = bgcostdiamond;
	}

	public String getClickCardId() {
		return clickCardId;
	}

	public void setClickCardId(String clickCardId) {
		this.clickCardId = clickCardId;
	}
}
