/*
 * Runs each client call against one EmarsysStub that is started once for the class on free ports
 * from a JSON data file. Each test builds a new client whose credentials come from that data,
 * calls the client as a caller would, and checks both what the client returns and what the stub
 * recorded: its trigger, auto-import and unsubscription lists and the files written to its WebDAV
 * and SFTP folders. The stub's state lasts across tests, so contacts get unique emails from a
 * shared counter, and checks read only the newest recorded entries.
 */
package com.daldevex.emarsys.client;

import com.daldevex.emarsys.client.beans.ApiConfig;
import com.daldevex.emarsys.client.beans.EmarsysClientConfig;
import com.daldevex.emarsys.client.beans.EmarsysDynamicDTO;
import com.daldevex.emarsys.client.beans.EmarsysEvent;
import com.daldevex.emarsys.client.beans.SftpConfig;
import com.daldevex.emarsys.client.beans.WebDavConfig;
import com.daldevex.emarsys.client.converters.EmarsysDynamicDtoToCSVConverter;
import com.daldevex.emarsys.client.exceptions.ContactAlreadyExistsException;
import com.daldevex.emarsys.client.exceptions.EmarsysClientException;
import com.daldevex.emarsys.client.util.EmarsysAutoImport;
import com.daldevex.emarsys.client.util.EmarsysField;
import com.daldevex.emarsys.client.util.EmarsysFieldType;
import com.daldevex.emarsys.stub.EmarsysStub;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Each job of the client, run as a caller runs it, against the Emarsys stand-in in stubs/.
 */
public class EmarsysClientImplTest {

    /**
     * Shared by every test in the class; contacts and recorded calls pile up across tests, so no
     * test can count on an empty stub.
     */
    private static EmarsysStub stub;
    /**
     * Suffix counter for generated emails; unique addresses matter because the stub refuses a
     * second contact with the same email.
     */
    private static int emails;

    @BeforeClass
    public static void startStub() throws Exception {
        // A new temporary directory on each run, so files left by an earlier run cannot satisfy a
        // file assertion.
        stub = new EmarsysStub(Paths.get("stubs/emarsys-stub-data.json"), Files.createTempDirectory("emarsys-stub"));
        // Port 0 lets the system choose free ports; the chosen ones are read back through httpPort
        // and sftpPort.
        stub.start(0, 0);
    }

    @AfterClass
    public static void stopStub() throws Exception {
        stub.stop();
    }

    /**
     * Reads one value from the stub's data by a JSON pointer such as "/api/username", so
     * credentials always match what the stub checks.
     */
    private static String setting(final String pointer) {
        return stub.data().at(pointer).asText();
    }

    /**
     * Built on every call because the port is known only after the stub has started.
     */
    private static String url() {
        return "http://127.0.0.1:" + stub.httpPort();
    }

    /**
     * The secret is a parameter so that a test can sign with a wrong one.
     */
    private static ApiConfig apiConfig(final String secret) {
        return new ApiConfig(setting("/api/username"), secret, url());
    }

    /**
     * The folder URL ends with a slash because the uploaded file name is appended to it; the
     * password is a parameter for the refused-upload case.
     */
    private static WebDavConfig webDavConfig(final String password) {
        return new WebDavConfig(url() + "/webdav/", setting("/webdav/username"), password);
    }

    private static SftpConfig sftpConfig() {
        return new SftpConfig("127.0.0.1", stub.sftpPort(), setting("/sftp/username"), setting("/sftp/password"));
    }

    /**
     * A new client on each call, so that updateConfig or destroy in one test cannot affect
     * another.
     */
    private static EmarsysClientImpl client() {
        return new EmarsysClientImpl(EmarsysClientConfig.builder()
                .apiConfig(apiConfig(setting("/api/secret")))
                .webDavConfig(webDavConfig(setting("/webdav/password")))
                .predictConfig(sftpConfig())
                .smartInsightConfig(sftpConfig())
                .build());
    }

    private static Contact newContact(final String firstName) {
        final Contact contact = new Contact();
        contact.setFirstName(firstName);
        contact.setEmail(firstName.toLowerCase() + ++emails + "@example.com");
        return contact;
    }

    @Test
    public void findsContactsByEmailUidAndId() {
        final EmarsysClientImpl client = client();
        final Contact created = client.createContact(newContact("Grace"));

        // Exactly one match, since the address is new.
        final List<Contact> byEmail = client.getContactsByEmail(created.getEmail());
        assertEquals(1, byEmail.size());
        assertEquals(created.getId(), byEmail.get(0).getId());
        assertEquals("Grace", client.getContactByUid(created.getUid()).getFirstName());
        assertEquals(created.getEmail(), client.getContactById(created.getId()).getEmail());

        // An unknown email gives an empty list rather than an exception.
        assertTrue(client.getContactsByEmail("nobody@example.com").isEmpty());
    }

    @Test
    public void createsContactAndReadsItBack() throws Exception {
        final EmarsysClientImpl client = client();
        final Contact contact = newContact("Ada");
        // Parsed in the default time zone; the equality below compares milliseconds, so the date
        // must survive the round trip as the same instant.
        contact.setDateOfBirth(new SimpleDateFormat("yyyy-MM-dd").parse("1815-12-10"));
        contact.setOptIn(OptIn.FALSE);

        final Contact created = client.createContact(contact);
        assertEquals(contact.getEmail(), created.getEmail());
        assertEquals("Ada", created.getFirstName());
        assertEquals(contact.getDateOfBirth(), created.getDateOfBirth());
        assertEquals(OptIn.FALSE, created.getOptIn());

        // Only the email is shared, and the first name differs, which shows that the email alone
        // decides the refusal.
        final Contact again = newContact("Other");
        again.setEmail(contact.getEmail());
        assertThrows(ContactAlreadyExistsException.class, () -> client.createContact(again));
    }

    @Test
    public void updatesContactAndItsEmail() {
        final EmarsysClientImpl client = client();
        final Contact created = client.createContact(newContact("Alan"));

        // Carries only the id and the one changed value.
        final Contact change = new Contact();
        change.setId(created.getId());
        change.setCompany("Bletchley Park");
        client.updateContact(change);
        final Contact updated = client.getContactById(created.getId());
        assertEquals("Bletchley Park", updated.getCompany());
        // The first name was not sent in the update and still reads back unchanged.
        assertEquals("Alan", updated.getFirstName());

        // The same object, still carrying the id, now with a new address; the email goes through
        // its own call, not updateContact.
        change.setEmail("alan.turing@example.com");
        client.updateContactEmail(change);
        assertEquals(created.getId(), client.getContactsByEmail("alan.turing@example.com").get(0).getId());
    }

    @Test
    public void addsAndRemovesContactsOfAList() {
        final EmarsysClientImpl client = client();
        final List<ContactList> lists = client.getContactLists();
        // Relies on the stub data listing this list first.
        assertEquals("Newsletter", lists.get(0).getName());
        final String listId = lists.get(0).getId();
        final List<String> ids = Arrays.asList(client.createContact(newContact("Kurt")).getId(),
                client.createContact(newContact("Emmy")).getId());

        // The count of contacts the list call affected; an unknown id gives 0 rather than an
        // error.
        assertEquals(2, client.addContactsByIdToContactList(listId, ids));
        assertEquals(2, client.removeContactsByIdFromContactList(listId, ids));
        assertEquals(0, client.addContactsByIdToContactList(listId, Collections.singletonList("999999")));
    }

    @Test
    public void triggersEventsWithPlaceholders() {
        final EmarsysClientImpl client = client();
        // Relies on the stub data listing this event first.
        assertEquals("welcome_email", client.externalEvents().get(0).getName());
        final Contact contact = client.createContact(newContact("Barbara"));
        final Map<String, String> global = Collections.singletonMap("greeting", "Hello");
        // Extra data is keyed by name, and each key holds a list of maps.
        final Map<String, List<Map>> extra = Collections.singletonMap("items",
                Collections.<Map>singletonList(Collections.singletonMap("sku", "A-1")));

        // The event-object form and the separate-argument form must produce the same recorded
        // trigger.
        client.triggerEvent(new EmarsysEvent("order_confirmation", contact, global, extra));
        client.triggerEvent("order_confirmation", contact, global, extra);

        // The expected payload: the global map goes under "global", and each extra entry sits at
        // top level under its own key.
        final Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("global", global);
        expected.put("items", extra.get("items"));
        // Only the last two triggers belong to this test, because the stub keeps those of earlier
        // tests.
        for (Map<String, Object> trigger : stub.triggers.subList(stub.triggers.size() - 2, stub.triggers.size())) {
            // The event name was resolved to this id before the trigger was sent.
            assertEquals("1002", trigger.get("event_id"));
            assertEquals(contact.getId(), trigger.get("contact_id"));
            assertEquals(expected, trigger.get("data"));
        }
        // An event name that the listing lacks makes the client throw instead of sending a
        // trigger.
        assertThrows(EmarsysClientException.class, () -> client.triggerEvent("no_such_event", contact));
    }

    @Test
    public void createsAndFindsSources() {
        final EmarsysClientImpl client = client();
        // The returned id is the same one that a later lookup by the name finds.
        final String id = client.createSource("webshop");

        assertEquals(id, client.getSourceId("webshop"));
        assertTrue(client.sourceList().stream().anyMatch(source -> "webshop".equals(source.getName())));
        // A name without a source throws rather than returning null.
        assertThrows(EmarsysClientException.class, () -> client.getSourceId("no such source"));
    }

    @Test
    public void readsFieldsAndChoices() {
        final EmarsysClientImpl client = client();
        final List<EmarsysField> fields = client.getAllFields();
        // findFirst().get() throws if the stub data has no field 3, which fails the test before
        // any assertion.
        final EmarsysField email = fields.stream().filter(field -> field.getId() == 3).findFirst().get();
        assertEquals("Email", email.getName());
        assertEquals(EmarsysFieldType.TEXT, email.getApplication_type());
        assertEquals(EmarsysFieldType.NUMERIC,
                fields.stream().filter(field -> field.getId() == 30).findFirst().get().getApplication_type());

        // Each choice is a map with the keys "value" and "choice"; map equality does not depend on
        // key order, so choice() matches the client's maps.
        assertTrue(client.getFieldValues(14).contains(choice("185", "United States")));
        assertTrue(client.getFieldValues(46).contains(choice("2", "2")));
        // The lookup by name returns the field id as an Integer.
        assertEquals(Integer.valueOf(48), client.getContactFieldIdByName("DateOfFirstRegistration"));
    }

    private static Map<String, String> choice(final String value, final String choice) {
        final Map<String, String> map = new LinkedHashMap<>();
        map.put("value", value);
        map.put("choice", choice);
        return map;
    }

    @Test
    public void createsFindsAndDeletesAutoImports() {
        final EmarsysClientImpl client = client();
        final Map<String, String> mappings = new LinkedHashMap<>();
        mappings.put("Email", "email");
        mappings.put("Opt-In", "optIn");
        // The returned name is the list name, an underscore, eight digits, an underscore, six
        // digits and ".csv".
        final String fileName = client.createAutoImport("newsletter", mappings);
        assertTrue(fileName.matches("newsletter_\\d{8}_\\d{6}\\.csv"));

        // The stub records the request body, whose fields follow the insertion order of mappings.
        final List<?> fields = (List<?>) stub.autoImports.get(stub.autoImports.size() - 1).get("fields");
        // The first mapping, Email, is marked as the key field.
        assertEquals(true, ((Map<?, ?>) fields.get(0)).get("is_key"));
        // The Opt-In mapping carries its list of 2 allowed values.
        assertEquals(2, ((List<?>) ((Map<?, ?>) fields.get(1)).get("values")).size());
        final EmarsysAutoImport autoImport = client.getAllAutoImports().stream()
                .filter(entry -> fileName.equals(entry.getFile_pattern())).findFirst().get();
        assertEquals("newsletter", autoImport.getUserlist_name());

        client.deleteAutoImportById(autoImport.getId());
        assertTrue(client.getAllAutoImports().stream().noneMatch(entry -> fileName.equals(entry.getFile_pattern())));
        // Deleting an id that is already gone throws.
        assertThrows(EmarsysClientException.class, () -> client.deleteAutoImportById(autoImport.getId()));
    }

    @Test
    public void uploadsContactsOverWebDav() throws Exception {
        final Contact contact = newContact("Hedy");
        contact.setDateOfBirth(new SimpleDateFormat("yyyy-MM-dd").parse("1914-11-09"));
        contact.setOptIn(OptIn.TRUE);
        final Map<String, String> mappings = new LinkedHashMap<>();
        mappings.put("a", "email");
        mappings.put("b", "firstName");
        mappings.put("c", "dateOfBirth");
        mappings.put("d", "optIn");

        // More uploads than pooled connections per host: each upload must give its connection back.
        final EmarsysClientImpl client = client();
        // Using <= makes one more upload than the pool allows per host, so a connection that is
        // not given back would stall the last upload.
        for (int i = 0; i <= EmarsysClientImpl.CONNECTION_PER_ROUTE_SIZE; i++) {
            client.uploadContacts(Collections.singletonList(contact), "contacts.csv", mappings);
        }
        // Every upload writes the same file name and replaces the file, so it holds one data row.
        final List<String> lines = Files.readAllLines(stub.webDavFolder().resolve("contacts.csv"), StandardCharsets.UTF_8);
        // Semicolons separate the quoted cells; the header comes from the account's field names,
        // not from the mapping keys; the date is written as yyyy-MM-dd and OptIn.TRUE as "1".
        assertEquals(Arrays.asList("\"Email\";\"First Name\";\"Date of Birth\";\"Opt-In\"",
                "\"" + contact.getEmail() + "\";\"Hedy\";\"1914-11-09\";\"1\""), lines);

        // An account without the Company field: its header cell stays empty and the next header keeps its column.
        final ArrayNode fields = (ArrayNode) stub.data().get("fields");
        // Finds the position of field 18 in the stub's shared field array.
        final int company = IntStream.range(0, fields.size()).filter(i -> fields.get(i).get("id").asInt() == 18)
                .findFirst().getAsInt();
        // Changes stub data that other tests use, so the finally block puts the field back at the
        // same position even if the upload throws.
        final JsonNode removed = fields.remove(company);
        contact.setCompany("ACME");
        final Map<String, String> withCompany = new LinkedHashMap<>();
        withCompany.put("a", "company");
        withCompany.put("b", "firstName");
        try {
            client.uploadContacts(Collections.singletonList(contact), "no-company.csv", withCompany);
        } finally {
            fields.insert(company, removed);
        }
        // The header cell for the missing field is empty, yet the row still holds the company
        // value in its column.
        assertEquals(Arrays.asList(";\"First Name\"", "\"ACME\";\"Hedy\""),
                Files.readAllLines(stub.webDavFolder().resolve("no-company.csv"), StandardCharsets.UTF_8));

        final EmarsysClientImpl wrongPassword = client();
        // updateConfig replaces the WebDAV password on an existing client, and the next upload
        // uses it.
        wrongPassword.updateConfig(apiConfig(setting("/api/secret")), webDavConfig("wrong"));
        assertThrows(EmarsysClientException.class,
                () -> wrongPassword.uploadContacts(Collections.singletonList(contact), "refused.csv", mappings));
    }

    @Test
    public void uploadsDataFeedOverSftp() throws Exception {
        final EmarsysDynamicDTO row = new EmarsysDynamicDTO();
        row.put("item", "A-1");
        row.put("title", "Say \"hi\"");
        // Comma-separated, with quoted cells and inner quotes doubled; the missing "price" key
        // gives an empty unquoted cell, and every line ends with "\n".
        final String csv = new EmarsysDynamicDtoToCSVConverter<>().convert(Collections.singletonList(row),
                Arrays.asList("item", "title", "price"));

        // The SFTP target is passed on each call, so it need not be the one in the client config.
        client().uploadCsvDataToSftp(csv, "feed.csv", sftpConfig());
        final Path file = stub.sftpFolder().resolve("feed.csv");
        assertEquals("\"item\",\"title\",\"price\"\n\"A-1\",\"Say \"\"hi\"\"\",\n",
                new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        final SftpConfig wrong = new SftpConfig("127.0.0.1", stub.sftpPort(), setting("/sftp/username"), "wrong");
        // A refused login reaches the caller as EmarsysClientException.
        assertThrows(EmarsysClientException.class, () -> client().uploadCsvDataToSftp(csv, "refused.csv", wrong));
    }

    @Test
    public void unsubscribesContact() {
        final EmarsysClientImpl client = client();
        final Contact contact = client.createContact(newContact("Radia"));

        // The argument order is email id, launch list id and then contact uid, as the recorded
        // fields below show.
        client.unsubscribeContact("5001", "7001", contact.getUid());
        final Map<String, Object> unsubscription = stub.unsubscriptions.get(stub.unsubscriptions.size() - 1);
        assertEquals(contact.getUid(), unsubscription.get("contact_uid"));
        assertEquals("7001", unsubscription.get("launch_list_id"));
        assertEquals("5001", unsubscription.get("email_id"));
    }

    @Test
    public void nextCallSignsWithSwitchedCredentials() {
        final EmarsysClientImpl client = client();
        // The next call is signed with the new, wrong secret and fails.
        client.updateConfig(apiConfig("wrong secret"), webDavConfig(setting("/webdav/password")));
        assertThrows(EmarsysClientException.class, client::getAllFields);

        // Switching back on the same client works again, so the credentials are not fixed when the
        // client is built.
        client.updateConfig(apiConfig(setting("/api/secret")), webDavConfig(setting("/webdav/password")));
        assertFalse(client.getAllFields().isEmpty());
    }

    @Test
    public void closedClientMakesNoMoreCalls() throws Exception {
        final EmarsysClientImpl client = client();
        client.destroy();
        // After destroy any call throws IllegalStateException instead of reaching the server.
        assertThrows(IllegalStateException.class, client::getContactLists);
    }

    @Test
    public void optInAcceptsOnlyEmarsysCodes() {
        // An empty code maps to DEFAULT, and only "1" and "2" are other accepted codes.
        assertEquals(OptIn.DEFAULT, OptIn.toOptIn(""));
        assertEquals(OptIn.TRUE, OptIn.toOptIn("1"));
        assertEquals(OptIn.FALSE, OptIn.toOptIn("2"));
        assertThrows(IllegalArgumentException.class, () -> OptIn.toOptIn("3"));
    }
}
