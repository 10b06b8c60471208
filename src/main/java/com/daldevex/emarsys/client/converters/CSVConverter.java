package com.daldevex.emarsys.client.converters;

import java.util.List;

/**
 * Converts a list of beans to a CSV formatted string.
 */
public interface CSVConverter<T> {

    /**
     * Both implementations write the header row first, then one row per record in header order.
     */
    String convert(final T records, final List<String> headers);
}
