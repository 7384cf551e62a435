/*
 * Carries the outcome of a request as an error number and message, kept in two independent pairs:
 * the main pair and a height pair, each with the same set, reset and test methods. A pair counts
 * as success only when its number is 0. Both pairs start at -1 with the default message, so a
 * fresh object reports failure until a result is stored. The two network checks both read
 * NetworkUtil's state and differ only in whether a toast is shown.
 */
package com.zenvivik.android.bean;

import android.content.Context;
import android.widget.Toast;

import com.zenvivik.android.R;
import com.zenvivik.android.util.NetworkUtil;
import com.zenvivik.android.view.CustomDialogToast;

import org.json.JSONException;
import org.json.JSONObject;

public class Mresult {
	private int errno = -1;
	private int heightErrno =-1;
	private String errstr = "网络不给力";
	private String heightErrstr = "网络不给力";

	public int getErrno() {
		return errno;
	}
	public int getHeightErrno() {
		return heightErrno;
 	}
	public void setErrno(int errno) {
		this.errno = errno;
	}
	public void setHeightErrno(int heightErrno) {
		this.heightErrno = heightErrno;
	}
	public String getErrstr() {
		// An empty message is replaced by the default and stored back; equals is called on the
		// field, so the field must not be null.
		if (errstr.equals("")) {
			errstr = "网络不给力";
		}
		return errstr;
	}
	public String getHeightErrstr() {
		if (heightErrstr.equals("")) {
			heightErrstr = "网络不给力";
		}
		return heightErrstr;
	}
	public void setErrstr(String errstr) {
		this.errstr = errstr;
	}
	public void setHeightErrstr(String heightErrstr) {
		this.heightErrstr = heightErrstr;
	}
	public void printError(String key) {
	}
	public void setError(int errno ,String errstr) {
		this.errno = errno;
		this.errstr = errstr;
	}
	/**
	 * An empty object leaves both fields as they were. errno is written before errstr is read, so
	 * a JSON with errno but no errstr updates the number and then throws JSONException.
	 */
	public void setError(JSONObject json) throws JSONException {
		if (json.length() > 0){
			errno = json.getInt("errno");
			errstr = json.getString("errstr");
		}
	}
	public void setError() {
		errno = -1;
		errstr = "网络不给力";
	}
	public void setHeightError() {
		heightErrno = -1;
		heightErrstr = "网络不给力";
	}
	/**
	 * Same rules as setError(JSONObject), applied to the height pair only; the main pair is left
	 * untouched.
	 */
	public void setHeightError(JSONObject json) throws JSONException {
		if(json.length()>0){
			heightErrno = json.getInt("errno");
			heightErrstr = json.getString("errstr");
		}
	}
	public void setHeightError(int heightErrno,String heightErrstr) {
		this.heightErrno = heightErrno;
		this.heightErrstr = heightErrstr;
	}
	public boolean isRight() {
		return (errno == 0);
	}
	public boolean isHeightRight() {
		return (heightErrno == 0);
	}
	public boolean checkNetStateShowToast(Context context) {
		boolean isconnection = true;
		int netflat = NetworkUtil.getNetworkState(context);
		// 0 means no network connection
		if (netflat == 0) {
			isconnection = false;
			CustomDialogToast.makeCustomToast(context.getApplicationContext(), context.getString(R.string.network_not_to_force), 0, Toast.LENGTH_SHORT).show();
		}
		return isconnection;
	}
	public boolean checkNetState(Context context) {
		boolean isconnection = true;
		int netflat = NetworkUtil.getNetworkState(context);
		if (netflat == 0) {
			isconnection = false;
		}
		return isconnection;
	}
}
