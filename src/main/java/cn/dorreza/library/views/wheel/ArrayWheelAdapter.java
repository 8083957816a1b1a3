/*
 * Gives WheelView the item count and each item's display text from an array; a null array counts
 * as empty.
 */
package cn.dorreza.library.views.wheel;

import android.content.Context;

/**
 * Wheel items taken from an array, shown as their toString() text.
 */
public class ArrayWheelAdapter<T> {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    public CharSequence getItemText(int index) {
        // Out-of-range indexes and null entries give empty text, so WheelView can draw any row
        // without checking first.
        if (index < 0 || index >= getItemsCount() || items[index] == null) {
            return "";
        }
        return items[index].toString();
    }
}
