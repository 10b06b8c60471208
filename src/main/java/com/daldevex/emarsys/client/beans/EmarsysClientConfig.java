/*
 * Groups the four settings a client needs: API access, WebDAV access and two SFTP targets, one for
 * predict and one for smart insight. The nested Builder collects them through chained setters, and
 * build passes whatever was set to the constructor, so any part never set stays null. The holder
 * has getters only, so its references cannot change after construction.
 */
package com.daldevex.emarsys.client.beans;

public class EmarsysClientConfig {

    private ApiConfig apiConfig;
    private WebDavConfig webDavConfig;
    /**
     * predictConfig and smartInsightConfig share the SftpConfig type, so the compiler does not
     * catch them passed to the constructor in swapped order; the builder's named methods keep them
     * apart.
     */
    private SftpConfig predictConfig;
    private SftpConfig smartInsightConfig;

    public EmarsysClientConfig(final ApiConfig apiConfig, final WebDavConfig webDavConfig,
                               final SftpConfig predictConfig, final SftpConfig smartInsightConfig) {
        this.apiConfig = apiConfig;
        this.webDavConfig = webDavConfig;
        this.predictConfig = predictConfig;
        this.smartInsightConfig = smartInsightConfig;
    }

    public ApiConfig getApiConfig() {
        return apiConfig;
    }

    public SftpConfig getPredictConfig() {
        return predictConfig;
    }

    public SftpConfig getSmartInsightConfig() {
        return smartInsightConfig;
    }

    public WebDavConfig getWebDavConfig() {
        return webDavConfig;
    }

    public static final class Builder {
        private ApiConfig apiConfig;
        private WebDavConfig webDavConfig;
        private SftpConfig predictConfig;
        private SftpConfig smartInsightConfig;

        public Builder() {
        }

        public Builder apiConfig(final ApiConfig apiConfig) {
            this.apiConfig = apiConfig;
            return this;
        }

        public Builder webDavConfig(final WebDavConfig webDavConfig) {
            this.webDavConfig = webDavConfig;
            return this;
        }

        public Builder predictConfig(final SftpConfig predictConfig) {
            this.predictConfig = predictConfig;
            return this;
        }

        public Builder smartInsightConfig(final SftpConfig smartInsightConfig) {
            this.smartInsightConfig = smartInsightConfig;
            return this;
        }

        public EmarsysClientConfig build() {
            return new EmarsysClientConfig(apiConfig, webDavConfig, predictConfig, smartInsightConfig);
        }
    }


    public static Builder builder() {
        return new Builder();
    }
}
