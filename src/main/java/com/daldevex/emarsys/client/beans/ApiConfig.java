package com.daldevex.emarsys.client.beans;

/**
 * Configuration holder for emarsys client.
 */
public class ApiConfig {

    private String username;
    private String secret;
    private String serviceUrl;

    /**
     * Constructor for the {@link ApiConfig}.
     *
     * @param username - The username to access the emarsys api.
     * @param secret - The password to access the emarsys api.
     * @param serviceUrl - The base url for the emarsys api.
     */
    public ApiConfig(final String username, final String secret, final String serviceUrl) {
        this.username = username;
        this.secret = secret;
        this.serviceUrl = serviceUrl;
    }

    /**
     * Gets username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets secret.
     */
    public String getSecret() {
        return secret;
    }

    /**
     * Gets serviceUrl.
     */
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Builder fields left unset reach the constructor as null, because nothing is validated.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter returns this so calls can be chained before build().
     */
    public static class Builder {

        private String username;
        private String secret;
        private String serviceUrl;

        public Builder username(final String username) {
            this.username = username;
            return this;
        }

        public Builder secret(final String secret) {
            this.secret = secret;
            return this;
        }

        public Builder serviceUrl(final String serviceUrl) {
            this.serviceUrl = serviceUrl;
            return this;
        }

        /**
         * Each call creates a new ApiConfig, so one Builder can produce several configs. Later
         * setter calls affect only later builds.
         */
        public ApiConfig build() {
            return new ApiConfig(username, secret, serviceUrl);
        }
    }
}
