package com.zenvivik.android.dynamicgrid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Entity of grid page list.
 */
public class GridPage {
	/**
	 * By convention the last item is an empty placeholder map. addItem and addItems insert before
	 * it, so an empty list makes them throw.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	/**
	 * Returns the items of this page.
	 *
	 * @return Items of this page.
	 */
	public List<Map<String, Object>> getItems() {
		return items;
	}

	/**
	 * Sets in which items should be displayed in this page.
	 *
	 * @param data
	 *            List of items which should be displayed in GridView
	 */
	public void setItems(List<Map<String, Object>> data) {
		// The given list is kept, not copied, so later changes by the caller show up here.
		this.items = data;
	}

	/**
	 * Adds one item into this page, before the trailing placeholder.
	 *
	 * @param item
	 *            Item to add.
	 */
	public void addItem(Map<String, Object> item) {
		// Index size-1 keeps the placeholder last. For example, [a,{}] becomes [a,item,{}].
		items.add(items.size()-1, item);
	}

	/**
	 * Adds list items into this page, before the trailing placeholder.
	 *
	 * @param itemList
	 *            Items to add.
	 */
	public void addItems(List<Map<String, Object>> itemList) {
		items.addAll(items.size()-1, itemList);
	}

	/**
	 * Swaps two items in this page.
	 *
	 * @param posi1
	 *            Position of item to swap.
	 * @param posi2
	 *            Position of item to swap.
	 */
	public void swapItems(int posi1, int posi2) {
		java.util.Collections.swap(items, posi1, posi2);
	}

	/**
	 * Takes item from the specified position.
	 *
	 * @param posi
	 *            Position of item to be taken.
	 * @return Item wanted.
	 */
	public Map<String, Object> takeItem(int posi) {
		// The removed item is returned so the caller can add it to another page.
		Map<String, Object> remainItem = items.get(posi);
		items.remove(posi);
		return remainItem;
	}

	/**
	 * Deletes item from the specified position.
	 *
	 * @param posi
	 *            Position of item to be deleted.
	 */
	public void deleteItem(int posi) {
		items.remove(posi);
	}
}
