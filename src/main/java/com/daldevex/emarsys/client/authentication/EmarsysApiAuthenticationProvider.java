package com.daldevex.emarsys.client.authentication;

import com.daldevex.emarsys.client.beans.ApiConfig;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds the X-WSSE header value that the Emarsys API checks on every request.
 */
public class EmarsysApiAuthenticationProvider implements AuthenticationProvider {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ApiConfig config;

    public EmarsysApiAuthenticationProvider(final ApiConfig config) {
        this.config = config;
    }

    /**
     * A fresh nonce and timestamp on every call; the digest is the Base64 of the hex SHA-1 of
     * nonce + timestamp + secret.
     */
    @Override
    public String getAuthToken() {
        final byte[] nonceBytes = new byte[16];
        RANDOM.nextBytes(nonceBytes);
        final String nonce = Hex.encodeHexString(nonceBytes);
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String created = format.format(new Date());
        final String sha1 = DigestUtils.sha1Hex(nonce + created + config.getSecret());
        final String digest = Base64.encodeBase64String(sha1.getBytes(StandardCharsets.UTF_8));
        return "UsernameToken Username=\"" + config.getUsername() + "\", PasswordDigest=\"" + digest
                + "\", Nonce=\"" + nonce + "\", Created=\"" + created + "\"";
    }
}
