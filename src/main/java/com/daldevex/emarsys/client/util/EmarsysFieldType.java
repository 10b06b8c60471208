package com.daldevex.emarsys.client.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum EmarsysFieldType {

    NUMERIC,
    TEXT,
    SINGLE_CHOICE,
    SPECIAL;

    private static Map<String, EmarsysFieldType> typeMap = new HashMap<>(3);
    static {
        typeMap.put("shorttext", TEXT);
        typeMap.put("longtext", TEXT);
        typeMap.put("singlechoice", SINGLE_CHOICE);
        typeMap.put("numeric", NUMERIC);
    }

    @JsonCreator
    public static EmarsysFieldType forValue(String s) {
        // Any unmapped name, including null, becomes SPECIAL.
        EmarsysFieldType type = typeMap.get(s);
        return type == null ? SPECIAL : type;
    }

    @JsonValue
    public String toValue() {
        // Both text names map to TEXT, so HashMap order decides which is returned; SPECIAL gets
        // null.
        for(Map.Entry<String, EmarsysFieldType> entry : typeMap.entrySet()) {
            if (entry.getValue() == this) {
                return entry.getKey();
            }
        }
        return null;
    }

}
