/*
 * Maps Emarsys opt-in codes to enum constants for JSON: serialization writes the code string, and
 * deserialization goes through toOptIn, so a null or empty code becomes DEFAULT.
 */
package com.daldevex.emarsys.client;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Enum representation of Emarsys values for opt-in and opt-out.
 */
public enum OptIn {
    DEFAULT(""),
    TRUE("1"),
    FALSE("2");

    private String value;

    OptIn(final String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static OptIn toOptIn(final String value) {
        // Any code other than null, empty, "1" or "2", for example "3", throws instead of
        // returning a constant.
        if (value == null || value.isEmpty()) {
            return DEFAULT;
        } else if ("1".equals(value)) {
            return TRUE;
        } else if ("2".equals(value)) {
            return FALSE;
        } else {
            throw new IllegalArgumentException("unsupported value = " + value);
        }
    }

}
