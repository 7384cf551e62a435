/*
 * Callback handing one string result to its implementer.
 */
package com.zenvivik.android.team.fragment;

public interface TextCallback {
	void onResult(String res);
}
