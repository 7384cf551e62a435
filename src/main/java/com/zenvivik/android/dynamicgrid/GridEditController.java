/*
 * Edit-mode contract: start, stop, refresh editing, plus drag state and permission queries.
 */
package com.zenvivik.android.dynamicgrid;

public interface GridEditController {

	boolean isEditing();

	void startEditing();

	int getDragState();

	void stopEditing();

	void refreshEditing();

	boolean canDrop();

	boolean canDrag();
}
