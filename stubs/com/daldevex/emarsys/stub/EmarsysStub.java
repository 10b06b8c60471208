/*
 * A stand-in for the Emarsys service, written for this project: it is not the Emarsys service.
 * It serves the REST API (X-WSSE checked, state in memory) and the WebDAV upload (Basic auth, 201)
 * over the JDK's HTTP server, and an SFTP server from Apache MINA SSHD, all on 127.0.0.1. What the
 * service holds and the API cannot create (fields, choices, events, contact lists, users) comes
 * from stubs/emarsys-stub-data.json.
 */
package com.daldevex.emarsys.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One handler takes every HTTP request: paths under /webdav/ go to the file upload, and any other
 * request must pass the WSSE check before its JSON body is routed by method and path, with the
 * first number in the path replaced by {id} to pick the case. Each reply is wrapped as replyCode,
 * replyText and data; a ServiceError becomes a 400 carrying its code, and other failures become a
 * 500. Contacts, list memberships, sources and auto-imports are held in maps and lists shared
 * across calls, and route is synchronized over them. One counter hands out the ids of contacts,
 * sources and auto-imports, and contacts are matched on the string form of a field's value. The
 * autoImports, triggers and unsubscriptions lists are public so callers can read what the stub
 * received, and start must run before httpPort, sftpPort or stop.
 */
public class EmarsysStub {

    private static final int ERROR = 1;
    private static final int CONTACT_NOT_FOUND = 2008;
    private static final int CONTACT_EXISTS = 2009;
    private static final Pattern WSSE_PART = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern PATH_ID = Pattern.compile("/(\\d+)(/|$)");

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonNode data;
    private final Path storage;
    private HttpServer http;
    private SshServer sftp;
    private int nextId = 1;

    private final Map<String, Map<String, Object>> contacts = new LinkedHashMap<>();
    private final Map<String, Set<String>> listMembers = new HashMap<>();
    private final List<Map<String, Object>> sources = new ArrayList<>();
    /** Every auto-import kept, event trigger and unsubscription received, in order. */
    public final List<Map<String, Object>> autoImports = new ArrayList<>();
    public final List<Map<String, Object>> triggers = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> unsubscriptions = Collections.synchronizedList(new ArrayList<>());

    public EmarsysStub(final Path dataFile, final Path storage) throws IOException {
        this.data = mapper.readTree(dataFile.toFile());
        this.storage = storage;
    }

    /** The data file: api, webdav and sftp users, fields, choices, events, contact lists. */
    public JsonNode data() {
        return data;
    }

    public Path webDavFolder() {
        return storage.resolve("webdav");
    }

    public Path sftpFolder() {
        return storage.resolve("sftp");
    }

    /** Starts both servers on 127.0.0.1; a port of 0 takes a free one. */
    public void start(final int httpPort, final int sftpPort) throws IOException {
        Files.createDirectories(webDavFolder());
        Files.createDirectories(sftpFolder());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(sftpPort);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sftp.setPasswordAuthenticator((user, password, session) ->
                data.at("/sftp/username").asText().equals(user) && data.at("/sftp/password").asText().equals(password));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(sftpFolder().toAbsolutePath()));
        sftp.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int sftpPort() {
        return sftp.getPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        sftp.stop(true);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/webdav/")) {
                webDav(exchange, path.substring("/webdav/".length()), body);
                return;
            }
            if (!authorized(exchange.getRequestHeaders().getFirst("X-WSSE"))) {
                send(exchange, 401, reply(ERROR, "Unauthorized", ""));
                return;
            }
            @SuppressWarnings("unchecked")
            final Map<String, Object> request = body.length == 0 ? new HashMap<>() : mapper.readValue(body, Map.class);
            send(exchange, 200, reply(0, "OK", route(exchange.getRequestMethod(), path, request)));
        } catch (ServiceError e) {
            send(exchange, 400, reply(e.code, e.getMessage(), ""));
        } catch (RuntimeException | IOException e) {
            send(exchange, 500, reply(ERROR, String.valueOf(e), ""));
        }
    }

    private synchronized Object route(final String method, final String path, final Map<String, Object> request) {
        final Matcher id = PATH_ID.matcher(path);
        final String key = id.find() ? path.replace(id.group(0), "/{id}" + id.group(2)) : path;
        switch (method + " " + key.replaceAll("/+$", "")) {
            case "POST /contact/checkids": return checkIds(request);
            case "POST /contact/getdata": return getData(request);
            case "POST /contact": return createContact(request);
            case "PUT /contact": return updateContact(request);
            case "GET /field": return data.get("fields");
            case "GET /field/{id}/choice": return choices(id.group(1));
            case "GET /contactlist": return data.get("contactLists");
            case "POST /contactlist/{id}/add": return changeList(id.group(1), request, true);
            case "POST /contactlist/{id}/delete": return changeList(id.group(1), request, false);
            case "GET /event": return data.get("events");
            case "POST /event/{id}/trigger": return trigger(id.group(1), request);
            case "GET /source": return sources;
            case "POST /source/create": return add(sources, map("name", required(request, "name")));
            case "POST /settings/autoimports": return add(autoImports, new LinkedHashMap<>(request));
            case "GET /settings/autoimports": return autoImports;
            case "POST /settings/autoimports/{id}/delete": return deleteAutoImport(id.group(1));
            case "POST /email/unsubscribe": return unsubscribe(request);
            default: throw new ServiceError(ERROR, "No such endpoint: " + method + " " + path);
        }
    }

    private Object checkIds(final Map<String, Object> request) {
        final String keyId = required(request, "key_id");
        final boolean multiple = Integer.valueOf(1).equals(request.get("get_multiple_ids"));
        final Map<String, Object> ids = new LinkedHashMap<>();
        final Map<String, Object> errors = new LinkedHashMap<>();
        for (Object value : (List<?>) request.get("external_ids")) {
            final List<String> found = new ArrayList<>();
            find(keyId, value).forEach(contact -> found.add((String) contact.get("id")));
            if (found.isEmpty()) {
                errors.put(String.valueOf(value), map(String.valueOf(CONTACT_NOT_FOUND), notFound(keyId, value)));
            } else {
                ids.put(String.valueOf(value), multiple ? found : found.get(0));
            }
        }
        return map("ids", ids, "errors", errors.isEmpty() ? Collections.emptyList() : errors);
    }

    private Object getData(final Map<String, Object> request) {
        final String keyId = required(request, "keyId");
        final List<Object> result = new ArrayList<>();
        final List<Object> errors = new ArrayList<>();
        for (Object value : (List<?>) request.get("keyValues")) {
            final List<Map<String, Object>> found = find(keyId, value);
            if (found.isEmpty()) {
                errors.add(notFoundError(keyId, value));
            }
            for (Map<String, Object> contact : found) {
                final Map<String, Object> row = map("id", contact.get("id"), "uid", contact.get("uid"));
                for (Object field : (List<?>) request.get("fields")) {
                    row.put(String.valueOf(field), contact.get(String.valueOf(field)));
                }
                result.add(row);
            }
        }
        return map("result", result, "errors", errors);
    }

    private Object createContact(final Map<String, Object> request) {
        final Map<String, Object> values = fieldValues(request, "id", "uid");
        if (values.get("3") != null && !find("3", values.get("3")).isEmpty()) {
            throw new ServiceError(CONTACT_EXISTS, "Contact with the external id already exists: 3 - " + values.get("3"));
        }
        final String id = String.valueOf(nextId++);
        final Map<String, Object> contact = map("id", id, "uid", UUID.randomUUID().toString().substring(0, 10));
        contact.putAll(values);
        contacts.put(id, contact);
        return map("id", Integer.valueOf(id));
    }

    private Object updateContact(final Map<String, Object> request) {
        final String keyId = required(request, "key_id");
        final Map<String, Object> contact = findOne(keyId, request.get(keyId));
        contact.putAll(fieldValues(request, "key_id", keyId, "id", "uid"));
        return map("id", Integer.valueOf((String) contact.get("id")));
    }

    private Object choices(final String fieldId) {
        field(fieldId);
        final JsonNode choices = data.at("/choices/" + fieldId);
        return choices.isMissingNode() ? Collections.emptyList() : choices;
    }

    private Object changeList(final String listId, final Map<String, Object> request, final boolean add) {
        if (byId(data.get("contactLists"), listId) == null) {
            throw new ServiceError(ERROR, "Invalid contact list ID: " + listId);
        }
        final String keyId = required(request, "key_id");
        final Set<String> members = listMembers.computeIfAbsent(listId, k -> new LinkedHashSet<>());
        final List<Object> errors = new ArrayList<>();
        int changed = 0;
        for (Object value : (List<?>) request.get("external_ids")) {
            final List<Map<String, Object>> found = find(keyId, value);
            if (found.isEmpty()) {
                errors.add(notFoundError(keyId, value));
            } else if (add ? members.add((String) found.get(0).get("id")) : members.remove(found.get(0).get("id"))) {
                changed++;
            }
        }
        return map(add ? "inserted_contacts" : "deleted_contacts", changed, "errors", errors);
    }

    private Object trigger(final String eventId, final Map<String, Object> request) {
        if (byId(data.get("events"), eventId) == null) {
            throw new ServiceError(ERROR, "Invalid event ID: " + eventId);
        }
        final String keyId = required(request, "key_id");
        final Map<String, Object> contact = findOne(keyId, request.get("external_id"));
        final Map<String, Object> trigger = map("event_id", eventId, "contact_id", contact.get("id"),
                "data", request.get("data"));
        triggers.add(trigger);
        System.out.println("[emarsys stub] event triggered: " + trigger);
        return map();
    }

    private Object deleteAutoImport(final String id) {
        if (!autoImports.removeIf(autoImport -> id.equals(String.valueOf(autoImport.get("id"))))) {
            throw new ServiceError(ERROR, "Invalid auto-import ID: " + id);
        }
        return map();
    }

    private Object unsubscribe(final Map<String, Object> request) {
        findOne("uid", request.get("contact_uid"));
        final Map<String, Object> unsubscription = new LinkedHashMap<>(request);
        unsubscriptions.add(unsubscription);
        System.out.println("[emarsys stub] contact unsubscribed: " + unsubscription);
        return map();
    }

    private Object add(final List<Map<String, Object>> list, final Map<String, Object> item) {
        item.put("id", nextId++);
        list.add(item);
        return map("id", item.get("id"));
    }

    private void webDav(final HttpExchange exchange, final String name, final byte[] body) throws IOException {
        final String expected = "Basic " + Base64.encodeBase64String((data.at("/webdav/username").asText() + ":"
                + data.at("/webdav/password").asText()).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "Unauthorized");
        } else if (!"PUT".equals(exchange.getRequestMethod()) || name.isEmpty()) {
            send(exchange, 405, "Only PUT of a file is supported");
        } else {
            Files.write(webDavFolder().resolve(Paths.get(name).getFileName()), body);
            send(exchange, 201, "Created");
        }
    }

    private boolean authorized(final String header) {
        if (header == null || !header.startsWith("UsernameToken ")) {
            return false;
        }
        final Map<String, String> parts = new HashMap<>();
        final Matcher matcher = WSSE_PART.matcher(header);
        while (matcher.find()) {
            parts.put(matcher.group(1), matcher.group(2));
        }
        final String digest = Base64.encodeBase64String(DigestUtils.sha1Hex(parts.get("Nonce") + parts.get("Created")
                + data.at("/api/secret").asText()).getBytes(StandardCharsets.UTF_8));
        return data.at("/api/username").asText().equals(parts.get("Username")) && digest.equals(parts.get("PasswordDigest"));
    }

    private List<Map<String, Object>> find(final String keyId, final Object value) {
        final List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> contact : contacts.values()) {
            if (value != null && contact.get(keyId) != null && String.valueOf(value).equals(String.valueOf(contact.get(keyId)))) {
                found.add(contact);
            }
        }
        return found;
    }

    private Map<String, Object> findOne(final String keyId, final Object value) {
        final List<Map<String, Object>> found = find(keyId, value);
        if (found.isEmpty()) {
            throw new ServiceError(CONTACT_NOT_FOUND, notFound(keyId, value));
        }
        return found.get(0);
    }

    /** The request's field values, each checked against the service's fields; ignored keys are left out. */
    private Map<String, Object> fieldValues(final Map<String, Object> request, final String... ignored) {
        final Map<String, Object> values = new LinkedHashMap<>(request);
        for (String key : ignored) {
            values.remove(key);
        }
        values.keySet().forEach(this::field);
        return values;
    }

    private void field(final String fieldId) {
        if (byId(data.get("fields"), fieldId) == null) {
            throw new ServiceError(ERROR, "Invalid field ID: " + fieldId);
        }
    }

    private static JsonNode byId(final JsonNode items, final String id) {
        for (JsonNode item : items) {
            if (item.get("id").asText().equals(id)) {
                return item;
            }
        }
        return null;
    }

    private static String required(final Map<String, Object> request, final String key) {
        if (request.get(key) == null) {
            throw new ServiceError(ERROR, "Missing parameter: " + key);
        }
        return String.valueOf(request.get(key));
    }

    private static String notFound(final String keyId, final Object value) {
        return "No contact found with the external id: " + keyId + " - " + value;
    }

    private static Map<String, Object> notFoundError(final String keyId, final Object value) {
        return map("key", value, "errorCode", CONTACT_NOT_FOUND, "errorMsg", notFound(keyId, value));
    }

    private static Map<String, Object> map(final Object... keyValues) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private String reply(final int code, final String text, final Object replyData) throws IOException {
        return mapper.writeValueAsString(map("replyCode", code, "replyText", text, "data", replyData));
    }

    private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static class ServiceError extends RuntimeException {
        private final int code;

        ServiceError(final int code, final String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Runs the stand-in until stopped. Settings (system properties): stub.httpPort (8089),
     * stub.sftpPort (2222), stub.data (stubs/emarsys-stub-data.json), stub.storage (target/emarsys-stub).
     */
    public static void main(final String[] args) throws Exception {
        final EmarsysStub stub = new EmarsysStub(Paths.get(System.getProperty("stub.data", "stubs/emarsys-stub-data.json")),
                Paths.get(System.getProperty("stub.storage", "target/emarsys-stub")));
        stub.start(Integer.getInteger("stub.httpPort", 8089), Integer.getInteger("stub.sftpPort", 2222));
        System.out.println("Emarsys stand-in running, stop it with Ctrl-C");
        System.out.println("  API:    http://127.0.0.1:" + stub.httpPort());
        System.out.println("  WebDAV: http://127.0.0.1:" + stub.httpPort() + "/webdav/ (files in " + stub.webDavFolder() + ")");
        System.out.println("  SFTP:   127.0.0.1 port " + stub.sftpPort() + " (files in " + stub.sftpFolder() + ")");
        Thread.currentThread().join();
    }
}
