package com.daldevex.emarsys.client.beans;

/**
 * Configuration holder for an emarsys SFTP server (Predict or Smart Insight).
 */
public class SftpConfig {

    private String host;
    private int port;
    private String username;
    private String password;

    /**
     * Constructor for the {@link SftpConfig}.
     *
     * @param host - The SFTP host.
     * @param port - The SFTP port.
     * @param username - The username to log in with.
     * @param password - The password to log in with.
     */
    public SftpConfig(final String host, final int port, final String username, final String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * Gets host.
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets port.
     */
    public int getPort() {
        return port;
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
