/*
 * Jackson bean for one contact field as listed, with unknown keys ignored. The id is what
 * getFieldValues takes and what Contact uses as its JSON keys, and application_type is bound to
 * the EmarsysFieldType enum, so the field's type is read as a constant.
 */
package com.daldevex.emarsys.client.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A contact field as listed by GET /field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmarsysField {

    /**
     * Boxed Integer; comparing it with == to an int literal unboxes it, as the tests do.
     */
    private Integer id;
    private String name;
    private EmarsysFieldType application_type;

    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public EmarsysFieldType getApplication_type() {
        return application_type;
    }

    public void setApplication_type(final EmarsysFieldType application_type) {
        this.application_type = application_type;
    }
}
