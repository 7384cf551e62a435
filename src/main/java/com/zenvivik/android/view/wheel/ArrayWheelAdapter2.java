package com.zenvivik.android.view.wheel;

import java.util.List;
import java.util.Map;

/**
 * Wheel items: entries min to max of a list. A map entry shows its "key", any other its text.
 */
public class ArrayWheelAdapter2 {
    private final int min, max;
    private final List<?> items;
    // The wheel turns round from the last item to the first.
    final boolean cyclic;

    public ArrayWheelAdapter2(int min, int max, List<?> items, boolean cyclic) {
        this.min = min;
        this.max = max;
        this.items = items;
        this.cyclic = cyclic;
    }

    public int getItemsCount() {
        return max - min + 1;
    }

    public String getItem(int index) {
        Object item = items.get(min + index);
        return String.valueOf(item instanceof Map ? ((Map<?, ?>) item).get("key") : item);
    }
}
