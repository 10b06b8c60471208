package com.daldevex.emarsys.client.util;

import com.daldevex.emarsys.client.beans.SftpConfig;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.IOException;
import java.io.InputStream;

public final class FTPUtils {

    private FTPUtils() {
    }

    /**
     * Logs in to the SFTP server of the config with its user and password, writes the data as
     * fileName and disconnects.
     */
    public static void uploadData(final InputStream data, final String fileName, final SftpConfig config)
            throws IOException {
        Session session = null;
        try {
            session = new JSch().getSession(config.getUsername(), config.getHost(), config.getPort());
            session.setPassword(config.getPassword());
            // The Emarsys SFTP hosts are not in a known_hosts file of the caller.
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect();
            ChannelSftp channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect();
            try {
                channel.put(data, fileName);
            } finally {
                channel.disconnect();
            }
        } catch (JSchException | SftpException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
