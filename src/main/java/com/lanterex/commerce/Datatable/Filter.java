package com.lanterex.commerce.Datatable;

import com.lanterex.commerce.Class.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks the items a Predicate accepts, in their original order.
 */
public class Filter {
    public static <T> List<T> filter(List<T> items, Predicate<T> predicate) {
        List<T> result = new ArrayList<T>();
        for (T item : items)
            if (predicate.apply(item))
                result.add(item);
        return result;
    }

    public static <T> List<T> filter(T[] items, Predicate<T> predicate) {
        return filter(Arrays.asList(items), predicate);
    }

    /**
     * The first accepted item, or null when none is.
     */
    public static <T> T filterForSingle(List<T> items, Predicate<T> predicate) {
        for (T item : items)
            if (predicate.apply(item))
                return item;
        return null;
    }
}
