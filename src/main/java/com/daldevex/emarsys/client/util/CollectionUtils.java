/*
 * Null-safe emptiness check for maps: a null map and a map with no entries both count as empty.
 */
package com.daldevex.emarsys.client.util;

import java.util.Map;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isNullOrEmpty(final Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
