/*
 * Lets callers iterate without a null check: a null list becomes a new empty one.
 */
package com.sytalia.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtil {

    public static <T> List<T> nonNull(List<T> list) {
        return list == null ? new ArrayList<T>(0) : list;
    }
}
