/*
 * Turns a list of map-backed DTOs into CSV text. The header list becomes the first row, and each
 * DTO becomes one row by looking up its values under those same headers, in header order. All rows
 * are collected in memory and then written at once to a string.
 */
package com.daldevex.emarsys.client.converters;

import com.opencsv.CSVWriter;
import com.daldevex.emarsys.client.beans.EmarsysDynamicDTO;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class EmarsysDynamicDtoToCSVConverter<T extends EmarsysDynamicDTO> implements CSVConverter<List<T>> {

    private String[] convertHeaders(final List<String> fields) {
        return fields.toArray(new String[fields.size()]);
    }

    private List<String[]> convertBody(final List<T> lines, final List<String> fields) {
        List<String[]> result = new ArrayList<>(lines.size());

        for (final T line : lines) {
            int i = 0;
            String[] record = new String[fields.size()];
            for (final String field : fields) {
                // A header missing from the DTO yields null for that cell, so the row keeps the
                // same width as the header row.
                record[i++] = line.get(field);
            }
            result.add(record);
        }
        return result;
    }

    @Override
    public String convert(final List<T> lines, final List<String> headers) {
        List<String[]> result = new ArrayList<>(lines.size());
        Writer writer = new StringWriter();
        // quote character doubles as the escape character
        CSVWriter csvWriter = new CSVWriter(writer, CSVWriter.DEFAULT_SEPARATOR, CSVWriter.DEFAULT_QUOTE_CHARACTER,
                CSVWriter.DEFAULT_QUOTE_CHARACTER);
        result.add(convertHeaders(headers));
        result.addAll(convertBody(lines, headers));
        csvWriter.writeAll(result);
        return writer.toString();
    }
}
