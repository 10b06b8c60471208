/*
 * Runs one pass of the client against a local server: it builds a client config from fixed local
 * credentials and ports, creates a contact with a run-unique email, looks it up by that email,
 * triggers an event for it and then releases the client. Calls must run in this order, because the
 * lookup and the event both use the contact the create call returned.
 */
package com.daldevex.emarsys.example;

import com.daldevex.emarsys.client.Contact;
import com.daldevex.emarsys.client.EmarsysClientImpl;
import com.daldevex.emarsys.client.OptIn;
import com.daldevex.emarsys.client.beans.ApiConfig;
import com.daldevex.emarsys.client.beans.EmarsysClientConfig;
import com.daldevex.emarsys.client.beans.SftpConfig;
import com.daldevex.emarsys.client.beans.WebDavConfig;

import java.util.Collections;

/**
 * Creates a contact, finds it by email and triggers an event for it, against the Emarsys stand-in
 * started by the README's command (http port 8089, sftp port 2222 unless given as stub.httpPort and
 * stub.sftpPort).
 */
public class EmarsysClientExample {

    public static void main(final String[] args) throws Exception {
        // Integer.getInteger reads the system property and falls back to 8089 when it is absent or
        // not an integer; the same base URL serves the API and, with "/webdav/" added, the WebDAV
        // folder.
        final String url = "http://127.0.0.1:" + Integer.getInteger("stub.httpPort", 8089);
        // One SftpConfig object is passed as both the predict and the smart insight config, so
        // both uploads go to the same server.
        final SftpConfig sftp = new SftpConfig("127.0.0.1", Integer.getInteger("stub.sftpPort", 2222),
                "stub_sftp_user", "stub_sftp_password");
        final EmarsysClientConfig config = EmarsysClientConfig.builder()
                .apiConfig(ApiConfig.builder().username("stub_api_user").secret("stub_api_secret").serviceUrl(url).build())
                .webDavConfig(new WebDavConfig(url + "/webdav/", "stub_webdav_user", "stub_webdav_password"))
                .predictConfig(sftp)
                .smartInsightConfig(sftp)
                .build();
        final EmarsysClientImpl client = new EmarsysClientImpl(config);
        try {
            final Contact contact = new Contact();
            contact.setFirstName("Ada");
            contact.setLastName("Lovelace");
            // The current time in milliseconds makes each run's address new, so a rerun is not
            // refused as a duplicate email.
            contact.setEmail("ada." + System.currentTimeMillis() + "@example.com");
            contact.setOptIn(OptIn.TRUE);
            // The returned contact is the one read back from the server, so its id and uid are
            // filled even though the input had neither.
            final Contact created = client.createContact(contact);
            System.out.println("created: id=" + created.getId() + " uid=" + created.getUid() + " email=" + created.getEmail());
            // Every contact with this email is printed; an empty result prints nothing.
            for (Contact found : client.getContactsByEmail(contact.getEmail())) {
                System.out.println("found:   id=" + found.getId() + " name=" + found.getFirstName() + " "
                        + found.getLastName() + " optIn=" + found.getOptIn());
            }
            // The event is named, not given by id, and the contact is passed whole; an unknown
            // event name makes the client throw.
            client.triggerEvent("welcome_email", created, Collections.singletonMap("greeting", "Welcome, Ada"));
            System.out.println("triggered welcome_email for contact " + created.getId());
        } finally {
            // Runs even when a call above throws, so the client's resources are always released;
            // after this the client makes no further calls.
            client.destroy();
        }
    }
}
