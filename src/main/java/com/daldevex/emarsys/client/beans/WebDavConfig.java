package com.daldevex.emarsys.client.beans;

/**
 * Configuration holder for the emarsys WebDAV upload.
 */
public class WebDavConfig {

    private String url;
    private String username;
    private String password;

    /**
     * Constructor for the {@link WebDavConfig}.
     *
     * @param url - The WebDAV folder url, the uploaded file name is appended to it.
     * @param username - The username to access the WebDAV server.
     * @param password - The password to access the WebDAV server.
     */
    public WebDavConfig(final String url, final String username, final String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * Gets url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Gets username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets password.
     */
    public String getPassword() {
        return password;
    }
}
