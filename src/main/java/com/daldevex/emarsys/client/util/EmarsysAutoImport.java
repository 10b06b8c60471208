/*
 * Jackson bean for one auto-import as listed; the snake_case getters and setters give property
 * names equal to the JSON keys, so no annotations are needed.
 */
package com.daldevex.emarsys.client.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An auto-import as listed by GET /settings/autoimports/.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmarsysAutoImport {

    /**
     * Boxed Long, the value deleteAutoImportById takes.
     */
    private Long id;
    private String userlist_name;
    /**
     * Equals the file name that createAutoImport returns, which is how a caller finds its own
     * import in the listing.
     */
    private String file_pattern;

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public String getUserlist_name() {
        return userlist_name;
    }

    public void setUserlist_name(final String userlist_name) {
        this.userlist_name = userlist_name;
    }

    public String getFile_pattern() {
        return file_pattern;
    }

    public void setFile_pattern(final String file_pattern) {
        this.file_pattern = file_pattern;
    }
}
