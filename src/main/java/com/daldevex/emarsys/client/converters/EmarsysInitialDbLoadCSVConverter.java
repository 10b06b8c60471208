/*
 * Turns Contacts into semicolon-separated CSV. The header row uses Emarsys field names, and the
 * body rows hold the Contact property values named by the same header list. convertHeaders asks
 * the client for all fields and matches each property name to a field id. convertBody reads each
 * property by reflection and turns it into text. Both walk the header list in the same order, so
 * column i of every row matches header i.
 */
package com.daldevex.emarsys.client.converters;

import com.opencsv.CSVWriter;
import com.daldevex.emarsys.client.Contact;
import com.daldevex.emarsys.client.EmarsysClient;
import com.daldevex.emarsys.client.OptIn;
import com.daldevex.emarsys.client.util.EmarsysField;
import com.daldevex.emarsys.client.util.ReflectionUtils;

import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Converts a list of {@link Contact} to CSV.
 */
public class EmarsysInitialDbLoadCSVConverter implements CSVConverter<List<Contact>> {

    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd";

    public static final char SEPARATOR = ';';

    private EmarsysClient client;

    public EmarsysInitialDbLoadCSVConverter(final EmarsysClient client) {
        this.client = client;
    }

    @Override
    public String convert(final List<Contact> contacts, final List<String> headers) {

        List<String[]> resultList = new ArrayList<>(contacts.size());
        Writer writer = new StringWriter();
        // Only the separator is set, so opencsv's default quote and escape characters apply,
        // unlike the dynamic DTO converter, which uses the quote character as the escape.
        CSVWriter csvWriter = new CSVWriter(writer, SEPARATOR);
        resultList.add(convertHeaders(headers));
        resultList.addAll(convertBody(contacts, headers));
        csvWriter.writeAll(resultList);
        return writer.toString();
    }

    private String[] convertHeaders(final List<String> headers) {

        String[] csvHeaders = new String[headers.size()];
        int index = 0;
        // Fetched once per conversion, outside the loop; the id lookup in the inner loop still
        // calls the client once for each field compared under each header.
        List<EmarsysField> allFields = client.getAllFields();
        for (final String contactField : headers) {
            for (EmarsysField emarsysField : allFields) {
                // Matches on field id, so the header cell holds the Emarsys field name instead of
                // the Contact property name. An id lookup that returns null matches nothing, and
                // that header cell stays empty so the later headers keep their body columns.
                if (emarsysField.getId().equals(client.getContactFieldIdByName(contactField))) {
                    csvHeaders[index] = emarsysField.getName();
                    break;
                }
            }
            index++;
        }
        return csvHeaders;
    }

    private List<String[]> convertBody(final List<Contact> contacts, final List<String> headers) {

        List<String[]> records = new ArrayList<>();

        for (Contact contact : contacts) {
            int i = 0;
            String[] record = new String[headers.size()];
            for (final String field : headers) {
                // Values become text by type: a String as is, a Date as yyyy-MM-dd, an OptIn as
                // its code ("1", "2" or empty), anything else by toString. A null value stays
                // null.
                Object fieldValue = ReflectionUtils.getProperty(contact, field);
                if (fieldValue instanceof String) {
                    record[i] = (String) fieldValue;
                } else if (fieldValue instanceof Date) {
                    record[i] = formatDateToString((Date) fieldValue, ISO_DATE_FORMAT);
                } else if (fieldValue instanceof OptIn) {
                    record[i] = ((OptIn) fieldValue).getValue();
                } else {
                    record[i] = Objects.toString(fieldValue, null);
                }
                i++;
            }
            records.add(record);
        }
        return records;
    }

    private String formatDateToString(final Date date, final String dateFormat) {

        if (date == null) {
            return null;
        } else {
            // Formats in the JVM default time zone, so the same instant can give a different day
            // on machines set to different zones.
            return new SimpleDateFormat(dateFormat).format(date);
        }
    }
}
