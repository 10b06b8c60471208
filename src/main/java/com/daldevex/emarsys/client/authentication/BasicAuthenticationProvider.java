/*
 * Builds an HTTP Basic credential from a username and secret, given directly or read from a
 * WebDavConfig; getAuthToken recomputes the token on each call from the two stored fields.
 */
package com.daldevex.emarsys.client.authentication;

import com.daldevex.emarsys.client.beans.WebDavConfig;

import org.apache.commons.codec.binary.Base64;

public class BasicAuthenticationProvider implements AuthenticationProvider {

    private String apiUsername;

    private String apiSecret;

    public BasicAuthenticationProvider(final String apiUsername, final String apiSecret) {
        this.apiUsername = apiUsername;
        this.apiSecret = apiSecret;
    }

    public BasicAuthenticationProvider(final WebDavConfig config) {
        this.apiUsername = config.getUsername();
        this.apiSecret = config.getPassword();
    }

    /**
     * Gets the base64 encoded auth token string.
     */
    @Override
    public String getAuthToken() {
        // Example: username "api" and secret "pw" give "api:pw", which Base64-encodes to
        // "YXBpOnB3", so the result is "Basic YXBpOnB3".
        final String authString = apiUsername + ":" + apiSecret;
        final byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
        final String authStringEnc = new String(authEncBytes);
        return "Basic " + authStringEnc;
    }

}
