package com.zenvivik.android.team.fragment;

import java.util.Map;

/**
 * Actions on a member row: delete (onActionWithData), rename (onSecondaryAction) and the new name
 * saved by TagDialog (onAction).
 */
public interface ReplyActionListener {
	void onActionWithData(String operation, Map<String, Object> data, int position);

	void onSecondaryAction(String operation, Map<String, Object> data, int position);

	void onAction(String text, int position);
}
