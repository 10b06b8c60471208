/*
 * Jackson bean for one contact source as listed, binding only id and name; getSourceId searches
 * these entries by name and returns the matching id.
 */
package com.daldevex.emarsys.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A contact source as listed by GET /source.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Source {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
