/*
 * Implements the Emarsys client over HTTP and SFTP. Most API methods build a JSON body, add an
 * X-WSSE header from a new provider for the current ApiConfig, and send the request through one
 * pooled CloseableHttpClient. They then parse the reply with JsonPath, throw
 * EmarsysClientException on a non-zero replyCode, and map $.data into result types. Contact lookup
 * is two chained calls: checkids turns an email, uid or id into internal ids, then getdata fetches
 * a fixed field set for them. Triggering an event or creating a source first lists events or
 * sources and matches by name. updateConfig swaps the API and WebDAV settings through volatile
 * fields, and destroy closes the shared client, so it must be the last call.
 */
package com.daldevex.emarsys.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.TypeRef;
import com.jayway.jsonpath.spi.json.JacksonJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;
import com.daldevex.emarsys.client.authentication.BasicAuthenticationProvider;
import com.daldevex.emarsys.client.authentication.EmarsysApiAuthenticationProvider;
import com.daldevex.emarsys.client.beans.ApiConfig;
import com.daldevex.emarsys.client.beans.EmarsysClientConfig;
import com.daldevex.emarsys.client.beans.EmarsysEvent;
import com.daldevex.emarsys.client.beans.SftpConfig;
import com.daldevex.emarsys.client.beans.WebDavConfig;
import com.daldevex.emarsys.client.converters.CSVConverter;
import com.daldevex.emarsys.client.converters.EmarsysInitialDbLoadCSVConverter;
import com.daldevex.emarsys.client.exceptions.ContactAlreadyExistsException;
import com.daldevex.emarsys.client.exceptions.EmarsysClientException;
import com.daldevex.emarsys.client.util.CollectionUtils;
import com.daldevex.emarsys.client.util.EmarsysAutoImport;
import com.daldevex.emarsys.client.util.EmarsysField;
import com.daldevex.emarsys.client.util.EmarsysFieldType;
import com.daldevex.emarsys.client.util.FTPUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.annotation.ThreadSafe;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Default implementation of {@link EmarsysClient}.
 * <p> Every method that invokes HTTP call is mostly similar. It has the following logic:
 * <ol>
 * <li>Construct HTTP request: endpoint, method, headers, body</li>
 * <li>Execute request</li>
 * <li>Parse response from response body</li>
 * <li>Check that response from Emarsys means success or not</li>
 * <li>Finally transform response to POJO</li>
 * </ol>
 *
 */
@ThreadSafe
public class EmarsysClientImpl implements EmarsysClient {

    /**
     * Socket read timeout in milliseconds, applied to every request through the default
     * RequestConfig set in buildClient.
     */
    public static final int SOCKET_TIMEOUT = 5000;

    /**
     * Milliseconds allowed to open a TCP connection before the request fails with an IOException,
     * which the methods wrap in EmarsysClientException.
     */
    public static final int CONNECT_TIMEOUT = 5000;

    /**
     * Milliseconds a request waits to lease a connection from the pool when all connections for
     * its route are busy.
     */
    public static final int CONNECT_REQUEST_TIMEOUT = 5000;

    /**
     * Upper bound on pooled connections across all hosts; it only matters when the API host and
     * the WebDAV host are both in use at once.
     */
    public static final int MAX_CONNECTION_SIZE = 100;

    /**
     * Per-host cap, so at most 10 requests run in parallel against the API service host even
     * though the total pool allows 100.
     */
    public static final int CONNECTION_PER_ROUTE_SIZE = 10;

    /**
     * Field name marked as the key column in createAutoImport; it is compared case-sensitively
     * with EmarsysField.getName().
     */
    public static final String PK_FIELD = "Email";

    /**
     * SimpleDateFormat pattern for the timestamp part of auto-import file names; createAutoImport
     * formats the current time with it in the JVM default time zone.
     */
    public static final String AUTOIMPORTNAME_DATE_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Field id whose choice list createAutoImport fetches even when its application type is not
     * single choice.
     */
    public static final int OPTIN_ID = 31;

    /**
     * Field id kept as a String because it serves both as the checkids key_id for email lookups
     * and as the JsonProperty value that updateContactEmail matches.
     */
    public static final String EMAIL_ID = "3";

    /**
     * Charset name passed to every StringEntity so request bodies are sent as UTF-8 regardless of
     * the platform default.
     */
    public static final String UTF_8_ENCODING = "UTF-8";

    /**
     * Boxed so getFieldValues can compare it with the Integer argument through equals, which is
     * false for a null id instead of throwing.
     */
    private static final Integer COUNTRY_ID = 14;

    /**
     * Choice label that getFieldValues replaces, matched ignoring case, for the country field
     * only.
     */
    public static final String UNITED_STATES_OF_AMERICA = "United States of America";

    /**
     * Replacement label written in place of the long country name.
     */
    public static final String UNITED_STATES = "United States";

    /**
     * One pooled client shared by every call on this instance; only destroy closes it.
     */
    private CloseableHttpClient httpClient;

    /**
     * Serializes request bodies, leaving out null bean properties and writing Date values as
     * yyyy-MM-dd.
     */
    private ObjectMapper objectMapper;

    /**
     * Volatile because updateConfig can replace it while other threads run uploads; each upload
     * reads it when it builds the URL and the basic auth header.
     */
    private volatile WebDavConfig webDavConfig;

    /**
     * Set once from EmarsysClientConfig in the constructor and not reassigned in this class.
     */
    private SftpConfig predictConfig;

    /**
     * Set once from EmarsysClientConfig in the constructor and not reassigned in this class.
     */
    private SftpConfig smartInsightConfig;

    /**
     * Volatile so a replacement made by updateConfig becomes visible to later requests on other
     * threads; each request reads it for the service URL and again for the signature.
     */
    private volatile ApiConfig apiConfig;

    /**
     * Jackson-backed JsonPath settings, so reads with a TypeRef map JSON into beans such as
     * Contact and EmarsysField; with the default options an absent path throws
     * PathNotFoundException rather than returning null.
     */
    private Configuration jsonPathConfiguration;

    /**
     * Copies the four configs out of the client config, then creates the HTTP pool and the JSON
     * tooling once for the whole lifetime of the instance.
     */
    public EmarsysClientImpl(EmarsysClientConfig config) {
        this.apiConfig = config.getApiConfig();
        this.webDavConfig = config.getWebDavConfig();
        this.predictConfig = config.getPredictConfig();
        this.smartInsightConfig = config.getSmartInsightConfig();
        // Built after the configs are stored, though buildClient reads only the static pool and
        // timeout constants.
        this.httpClient = buildClient();
        // Request DTOs and maps go through this mapper in toJson; the date format covers any Date
        // values inside them.
        this.objectMapper = new ObjectMapper()
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .setDateFormat(new SimpleDateFormat("yyyy-MM-dd"));
        // JsonPath parses replies with the same Jackson stack, so TypeRef reads use Jackson
        // annotations on the target types.
        this.jsonPathConfiguration = Configuration.defaultConfiguration()
                .jsonProvider(new JacksonJsonProvider())
                .mappingProvider(new JacksonMappingProvider());
    }

    /**
     * Applies the per-route and total pool limits and the three timeouts as defaults for every
     * request made through the returned client.
     */
    private CloseableHttpClient buildClient() {
        return HttpClients.custom().setMaxConnPerRoute(CONNECTION_PER_ROUTE_SIZE).setMaxConnTotal(MAX_CONNECTION_SIZE)
                .setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(SOCKET_TIMEOUT)
                        .setConnectTimeout(CONNECT_TIMEOUT).setConnectionRequestTimeout(CONNECT_REQUEST_TIMEOUT)
                        .build())
                .build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Contact> getContactsByEmail(String email) {
        // Keys checkids by field id "3" (EMAIL_ID); because get_multiple_ids is requested, a
        // shared email can yield several contacts.
        return getContactsByFieldAndValue(EMAIL_ID, email);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Contact getContactByUid(String uid) {
        // Keeps only the first contact of the lookup; an empty result, including the 2008 case,
        // gives null instead of an exception.
        List<Contact> contacts = getContactsByFieldAndValue("uid", uid);
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    public Contact getContactById(String id) {
        // Same lookup keyed by internal id; createContact uses it to reload the contact it just
        // created.
        List<Contact> contacts = getContactsByFieldAndValue("id", id);
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /**
     * Resolves the field value to internal ids with checkids, then posts those ids to
     * contact/getdata and maps each result entry to a Contact. An empty id list returns before the
     * second request is made.
     */
    private List<Contact> getContactsByFieldAndValue(String field, String fieldValue) throws EmarsysClientException {
        try {
            List<Long> contactIds = getContactIdsForField(field, fieldValue);
            if (contactIds.isEmpty()) return new ArrayList<>();
            Map<String, Object> request = new HashMap<>();
            // The second call is keyed by internal id, using the values returned from checkids
            // rather than the original field value.
            request.put("keyId", "id");
            request.put("keyValues", contactIds);
            // Only these field ids are requested from getdata; a Contact property whose field id
            // is not listed here is never filled from this lookup.
            request.put("fields", new Object[]{"46", "9", "1", "2", "4","17","18","3","26","33","34","48","35","31","36","32","30"});
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/contact/getdata");
            // The signature comes from a new provider built on the current apiConfig, so each
            // request gets its own header.
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity stringEntity = new StringEntity(toJson(request), UTF_8_ENCODING);
            httpPost.setEntity(stringEntity);
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                // Parses the whole body at once; the stream belongs to the response, which the
                // finally block closes on every path.
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                // A non-zero top-level replyCode fails the call with the server's replyText; a
                // null code passes on to the per-item error check.
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                TypeRef<List<Map<String, Object>>> typeRef = new TypeRef<List<Map<String, Object>>>() {
                };
                // Only the first entry of data.errors is examined; code 2008 yields an empty list,
                // and any other code is thrown as "code message", for example "1234 some text".
                List<Map<String, Object>> errors = document.read("$.data.errors", typeRef);
                if (errors != null && !errors.isEmpty()) {
                    Map<String, Object> error = errors.get(0);
                    Integer errorCode = (Integer) error.get("errorCode");
                    if (errorCode != null && errorCode == 2008) {
                        return new ArrayList<>();
                    }
                    throw new EmarsysClientException(errorCode + " " + error.get("errorMsg"));
                }
                // The wildcard path returns each element of data.result, and Jackson maps every
                // element to a Contact.
                List<Contact> contacts = document.read("$.data.result.*", new TypeRef<List<Contact>>() {
                });
                // Drains what is left of the entity so the connection can return to the pool;
                // close in finally still runs when an exception leaves early.
                EntityUtils.consumeQuietly(httpResponse.getEntity());
                return contacts;
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Calls contact/checkids with one external value and get_multiple_ids set to 1, turning an
     * email, uid or id into the internal ids needed by getdata.
     */
    private List<Long> getContactIdsForField(String fieldName, String fieldValue) {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("key_id", fieldName);
            // A one-element list, because the lookup only ever asks about a single value.
            request.put("external_ids", Arrays.asList(fieldValue));
            request.put("get_multiple_ids", 1);
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/contact/checkids");
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity stringEntity = new StringEntity(toJson(request), UTF_8_ENCODING);
            httpPost.setEntity(stringEntity);
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                TypeRef<List<Map<Integer, String>>> typeRef = new TypeRef<List<Map<Integer, String>>>() {};
                // Here each error element is read as a map from code to message, unlike the
                // errorCode and errorMsg shape read by the other methods; only the first entry of
                // the first map is used.
                List<Map<Integer, String>> errors = document.read("$.data.errors.*", typeRef);
                if (errors != null && !errors.isEmpty()) {
                    Map<Integer, String> errorsMap = errors.get(0);
                    Integer errorCode = errorsMap.entrySet().iterator().next().getKey();
                    String errorMessage = errorsMap.entrySet().iterator().next().getValue();
                    // Code 2008 ends the lookup with no ids, which the caller turns into an empty
                    // contact list.
                    if (errorCode != null && errorCode == 2008) {
                        return new ArrayList<>();
                    }
                    throw new EmarsysClientException(errorCode + " " + errorMessage);
                }
                // data.ids is expected to have one entry for the looked-up value, and only its
                // first entry is read.
                Map<String, Object> idsMap = document.read("$.data.ids", new TypeRef<Map<String, Object>>() {});
                Map.Entry<String, Object> entry = idsMap.entrySet().iterator().next();
                // With multiple ids requested the value may be a JSON array, which is returned as
                // the list of ids.
                if (entry.getValue() instanceof List<?>) {
                    return (List<Long>) entry.getValue();
                }
                // Otherwise the single id arrives as a string and is parsed; for example a value
                // "123" becomes the one-element list [123].
                Long id = Long.valueOf((String) entry.getValue());
                return Collections.singletonList(id);
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Contact createContact(Contact contact) throws EmarsysClientException {
        // Posts the contact JSON with nulls omitted, then reloads the created contact by its new
        // id. The caller receives that reloaded Contact, which is null if the lookup finds
        // nothing, instead of the object it passed in.
        try {
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/contact");
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity stringEntity = new StringEntity(toJson(contact), UTF_8_ENCODING);
            httpPost.setEntity(stringEntity);
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    // Reply code 2009 becomes ContactAlreadyExistsException so callers can handle
                    // a duplicate apart from other failures; any other non-zero code becomes a
                    // plain EmarsysClientException.
                    if (replyCode == 2009) {
                        throw new ContactAlreadyExistsException(replyText);
                    }
                    throw new EmarsysClientException(replyText);
                }
                TypeRef<List<Map<String, Object>>> typeRef = new TypeRef<List<Map<String, Object>>>() {
                };
                try {
                    // Unlike the lookups, there is no 2008 exemption here: any first error fails
                    // the creation.
                    List<Map<String, Object>> errors = document.read("$.data.errors", typeRef);
                    if (errors != null && !errors.isEmpty()) {
                        Map<String, Object> error = errors.get(0);
                        Integer errorCode = (Integer) error.get("errorCode");
                        throw new EmarsysClientException(errorCode + " " + error.get("errorMsg"));
                    }
                } catch (PathNotFoundException e) {
                    //the errors node may be absent from the response
                }
                // The new id is read as a String because getContactById takes its key value as a
                // String.
                String id = document.read("$.data.id", String.class);
                // Runs a full checkids and getdata round trip while this response is still open,
                // so two more pooled connections are used before this one is released.
                contact = getContactById(id);
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            } finally {
                httpResponse.close();
            }
            // Returns the contact loaded from the server, not the request object.
            return contact;
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uploadContacts(List<Contact> contacts, String fileName, Map<String, String> mappings)
            throws EmarsysClientException {
        // Builds the CSV in memory from the contacts and PUTs it to the WebDAV URL with a basic
        // auth header; the converter receives this client instance.
        CSVConverter<List<Contact>> converter = new EmarsysInitialDbLoadCSVConverter(this);
        // Only the mapping values are passed on, as column names in the map's iteration order; the
        // keys are ignored.
        String csvString = converter.convert(contacts, new ArrayList<>(mappings.values()));
        // fileName is appended directly to the configured URL with no separator added between
        // them.
        HttpPut httpPut = new HttpPut(webDavConfig.getUrl() + fileName);
        // Basic auth is built from the current webDavConfig, the same volatile read that supplied
        // the URL above.
        httpPut.setHeader("Authorization", getBasicAuthSignature());
        StringEntity stringEntity = new StringEntity(csvString, UTF_8_ENCODING);
        httpPut.setEntity(stringEntity);
        try {
            CloseableHttpResponse httpResponse = httpClient.execute(httpPut);
            try {
                // Only 201 Created counts as success; any other status, including 200 or 204,
                // fails with the response body in the message.
                if (httpResponse.getStatusLine().getStatusCode() != 201) {
                    throw new EmarsysClientException(
                            "Status code is different than 201. Details:" + EntityUtils.toString(httpResponse.getEntity()));
                }
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void uploadCsvDataToSftp(String csvData, String fileName, SftpConfig config) throws EmarsysClientException {
        // Encodes the CSV as UTF-8 in memory and hands it to FTPUtils with the caller's
        // SftpConfig, not with the SFTP configs held by this client.
        InputStream inputStream = new ByteArrayInputStream(csvData.getBytes(StandardCharsets.UTF_8));
        try {
            FTPUtils.uploadData(inputStream, fileName, config);
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * A null date gives null; a new SimpleDateFormat is created per call because that class keeps
     * mutable state and cannot be shared across threads.
     */
    private String formatDateToString(Date date, String dateFormat) {
        if (date == null) return null;
        return new SimpleDateFormat(dateFormat).format(date);
    }

    /**
     * Serializes any object with the shared mapper and rethrows JsonProcessingException as the
     * unchecked EmarsysClientException, so callers need no checked exception handling.
     */
    private String toJson(Object dto) {
        try {
            return objectMapper.writeValueAsString(dto);
        } catch (JsonProcessingException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Map arguments bind to this overload at compile time; it serializes exactly like the Object
     * version above.
     */
    private String toJson(Map<String, Object> map) {
        try {
            return objectMapper.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Posts internal ids to contactlist/{id}/add and returns data.inserted_contacts; when the
     * first error has code 2008 it returns 0 instead of throwing.
     */
    @Override
    public int addContactsByIdToContactList(String contactListId, List<String> contactsIds)
            throws EmarsysClientException {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("key_id", "id");
            // The loop copies the ids, so the request holds its own list instead of the caller's.
            List<String> keyValues = new ArrayList<>();
            for (String id : contactsIds) {
                keyValues.add(id);
            }
            request.put("external_ids", keyValues);
            // contactListId is concatenated into the path as given, without URL encoding.
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/contactlist/" + contactListId + "/add");
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity stringEntity = new StringEntity(toJson(request), UTF_8_ENCODING);
            httpPost.setEntity(stringEntity);
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                TypeRef<List<Map<String, Object>>> typeRef = new TypeRef<List<Map<String, Object>>>() {
                };
                List<Map<String, Object>> errors = document.read("$.data.errors", typeRef);
                if (errors != null && !errors.isEmpty()) {
                    Map<String, Object> error = errors.get(0);
                    Integer errorCode = (Integer) error.get("errorCode");
                    if (errorCode != null && errorCode == 2008) {
                        return 0;
                    }
                    throw new EmarsysClientException(errorCode + " " + error.get("errorMsg"));
                }
                // The count comes from the reply rather than from the size of the id list, so ids
                // the server does not insert are not counted.
                return document.read("$.data.inserted_contacts", Integer.class);
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Posts internal ids to contactlist/{id}/delete and returns data.deleted_contacts, or 0 when
     * the first error code is 2008.
     */
    @Override
    public int removeContactsByIdFromContactList(String contactListId, List<String> contactsIds)
            throws EmarsysClientException {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("key_id", "id");
            // Unlike the add method, the caller's list is put into the request directly.
            request.put("external_ids", contactsIds);
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/contactlist/" + contactListId + "/delete");
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity stringEntity = new StringEntity(toJson(request), UTF_8_ENCODING);
            httpPost.setEntity(stringEntity);
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                TypeRef<List<Map<String, Object>>> typeRef = new TypeRef<List<Map<String, Object>>>() {
                };
                List<Map<String, Object>> errors = document.read("$.data.errors", typeRef);
                if (errors != null && !errors.isEmpty()) {
                    Map<String, Object> error = errors.get(0);
                    Integer errorCode = (Integer) error.get("errorCode");
                    if (errorCode != null && errorCode == 2008) {
                        return 0;
                    }
                    throw new EmarsysClientException(errorCode + " " + error.get("errorMsg"));
                }
                return document.read("$.data.deleted_contacts", Integer.class);
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Sends a PUT to /contact keyed by internal id, adding every non-null Contact field that has a
     * JsonProperty, under that annotation's value as the JSON key. Null fields are left out of the
     * body.
     */
    @Override
    public void updateContact(Contact contact) throws EmarsysClientException {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("key_id", "id");
            request.put("id", contact.getId());
            HttpPut httpPut = new HttpPut(apiConfig.getServiceUrl() + "/contact");
            httpPut.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPut.setHeader("Content-Type", "application/json");
            // Reflection covers every declared field, private ones included; setAccessible lets
            // field.get read them.
            for (Field field : Contact.class.getDeclaredFields()) {
                field.setAccessible(true);
                JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
                if (jsonProperty != null) {
                    try {
                        String id = jsonProperty.value();
                        if (id != null) {
                            // The null check means a property can be set through this method but
                            // never cleared.
                            if (field.get(contact) != null) {
                                request.put(id, field.get(contact));
                            }
                        }
                    } catch (IllegalAccessException e) {
                        throw new EmarsysClientException(e.getMessage(), e);
                    }
                }
            }
                // The body is a HashMap, so key order in the JSON does not follow the field order
                // of Contact.
                httpPut.setEntity(new StringEntity(toJson(request), UTF_8_ENCODING));
                CloseableHttpResponse httpResponse = httpClient.execute(httpPut);
                try {
                    DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                    // Only replyCode is checked; the data section of the reply, including any
                    // errors, is not read.
                    Integer replyCode = document.read("$.replyCode", Integer.class);
                    String replyText = document.read("$.replyText", String.class);
                    if (replyCode != null && replyCode != 0) {
                        throw new EmarsysClientException(replyText);
                    }
                } finally {
                    httpResponse.close();
                }
            } catch(IOException e){
                throw new EmarsysClientException(e.getMessage(), e);
            }
        }

    /**
     * A new provider is built from the current apiConfig on each request, so credentials changed
     * by updateConfig apply to the next call.
     */
    private String getEmarsysAuthSignature() {
        return new EmarsysApiAuthenticationProvider(apiConfig).getAuthToken();
    }

    /**
     * Built the same way from the current webDavConfig, for the Authorization header of WebDAV
     * uploads.
     */
    private String getBasicAuthSignature() {
        return new BasicAuthenticationProvider(webDavConfig).getAuthToken();
    }

    /**
     * Builds the same PUT /contact body as updateContact, keyed by internal id, but copies only
     * the email property into it.
     */
    @Override
    public void updateContactEmail(Contact contact) throws EmarsysClientException {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("key_id", "id");
            request.put("id", contact.getId());
            HttpPut httpPut = new HttpPut(apiConfig.getServiceUrl() + "/contact");
            httpPut.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPut.setHeader("Content-Type", "application/json");
            for (Field field : Contact.class.getDeclaredFields()) {
                field.setAccessible(true);
                JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
                if (jsonProperty != null) {
                    try {
                        if (jsonProperty.value() != null) {
                            // Only the email property, EMAIL_ID, is copied. Unlike updateContact,
                            // its value is put even when null.
                            if(jsonProperty.value().equals(EMAIL_ID)) {
                                request.put(jsonProperty.value(), field.get(contact));
                            }
                        }
                    } catch (IllegalAccessException e) {
                        throw new EmarsysClientException(e.getMessage(), e);
                    }
                }
            }
            // The resulting body carries key_id, id and the email entry; other Contact fields are
            // left untouched.
            httpPut.setEntity(new StringEntity(toJson(request), UTF_8_ENCODING));
            CloseableHttpResponse httpResponse = httpClient.execute(httpPut);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Posts the launch list id, email id and contact uid to email/unsubscribe; only replyCode is
     * checked.
     */
    @Override
    public void unsubscribeContact(String emailId, String launchListId, String contactUid) throws EmarsysClientException {
        // The request is built before the try block, so a serialization failure in toJson reaches
        // the caller as EmarsysClientException directly.
        HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/email/unsubscribe");
        httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
        httpPost.setHeader("Content-Type", "application/json");
        Map<String, Object> request = new HashMap<>();
        request.put("launch_list_id", launchListId);
        request.put("email_id", emailId);
        request.put("contact_uid", contactUid);
        try {
            httpPost.setEntity(new StringEntity(toJson(request), UTF_8_ENCODING));
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
            } finally {
                httpResponse.close();
            }
        } catch(IOException e){
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Returns every field definition from GET /field as EmarsysField beans; createAutoImport
     * matches mapping names against this list.
     */
    @Override
    public List<EmarsysField> getAllFields() throws EmarsysClientException {
        HttpGet httpGet = new HttpGet(apiConfig.getServiceUrl() + "/field");
        httpGet.setHeader("X-WSSE", getEmarsysAuthSignature());
        httpGet.setHeader("Content-Type", "application/json");
        try {
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                return document.read("$.data", new TypeRef<List<EmarsysField>>() {});
            } finally {
                httpResponse.close();
            }
        } catch(IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Turns each entry of field/{id}/choice into a map with keys value and choice.
     */
    @Override
    public List<Map<String, String>> getFieldValues(Integer id) throws EmarsysClientException {
        HttpGet httpGet = new HttpGet(apiConfig.getServiceUrl() + "/field/" + id + "/choice");
        httpGet.setHeader("X-WSSE", getEmarsysAuthSignature());
        httpGet.setHeader("Content-Type", "application/json");
        try {
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                List<Map<String, String>> fieldValuesList = document.read("$.data", new TypeRef<List<Map<String, String>>>() {});
                List<Map<String, String>> resultList = new ArrayList<>();
                for(Map<String, String> field : fieldValuesList) {
                    Map<String, String> transformedMap = new LinkedHashMap<>();
                    // value always holds the choice id; LinkedHashMap keeps value ahead of choice
                    // in iteration and serialized order.
                    transformedMap.put("value", field.get("id")); // always put value
                    // For the country field choice keeps the label, with "United States of
                    // America" in any letter case renamed to "United States".
                    if(COUNTRY_ID.equals(id)) {
                        String choice = field.get("choice");
                        if(UNITED_STATES_OF_AMERICA.equalsIgnoreCase(choice)) {
                            choice = UNITED_STATES;
                        }
                        transformedMap.put("choice", choice);
                    } else {
                        // For every other field choice repeats the id, so {id "5", choice "Red"}
                        // on field 7 becomes {value "5", choice "5"}.
                        transformedMap.put("choice", field.get("id"));
                    }
                    resultList.add(transformedMap);
                }
                return resultList;
            } finally {
                httpResponse.close();
            }
        } catch(IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Replaces both configs through volatile writes; later requests on any thread use the new
     * values, while the HTTP pool and its timeouts stay the same.
     */
    @Override
    public void updateConfig(ApiConfig apiConfig, WebDavConfig webDavConfig) {
        this.apiConfig = apiConfig;
        this.webDavConfig = webDavConfig;
    }

    /**
     * Lists contact lists from GET /contactlist, mapping $.data straight into ContactList beans.
     */
    @Override
    public List<ContactList> getContactLists() {
        try {
            HttpGet httpGet = new HttpGet(apiConfig.getServiceUrl() + "/contactlist");
            httpGet.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpGet.setHeader("Content-Type", "application/json");
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                return document.read("$.data", new TypeRef<List<ContactList>>() {});
            } finally {
                httpResponse.close();
            }
        } catch(IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Lists external events from GET /event; every triggerEvent call runs this through
     * getExternalEventIdByName, so each trigger costs one extra request.
     */
    @Override
    public List<Event> externalEvents() throws EmarsysClientException {
        try {
            HttpGet httpGet = new HttpGet(apiConfig.getServiceUrl() + "/event");
            httpGet.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpGet.setHeader("Content-Type", "application/json");
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                return document.read("$.data", new TypeRef<List<Event>>() {});
            } finally {
                httpResponse.close();
            }
        } catch(IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    @Override
    public void triggerEvent(String name, Contact contact) throws EmarsysClientException {
        // Delegates with null placeholders and identifiers, which leaves the data object empty.
        triggerEvent(name, contact, null, null);
    }

    @Override
    public void triggerEvent(String name, Contact contact, Map<String, String> placeholders)
            throws EmarsysClientException {
        // Delegates with null external identifiers, so only the global section can be sent.
        triggerEvent(name, contact, placeholders, null);
    }

    /**
     * Same flow as the four-argument overload, but it takes the event name, contact and
     * placeholders from the EmarsysEvent; global placeholders are put in as given rather than
     * copied.
     */
    @Override
    public void triggerEvent(EmarsysEvent event) {
        String eventName = event.getExternalEventName();
        String id = getExternalEventIdByName(eventName);
        // An unknown name fails before any trigger request is sent.
        if (id == null) {
            throw new EmarsysClientException("Event with name: " + eventName + " is not found");
        }
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("key_id", "id");
            request.put("external_id", event.getContact().getId());
            Map<String, Object> data = new HashMap<>();
            // data is attached before it is filled; the map is held by reference, so the entries
            // added below still appear, and with no placeholders the body carries an empty data
            // object.
            request.put("data", data);
            Map<String, String> globalPlaceholders = event.getGlobalPlaceholders();
            if (!CollectionUtils.isNullOrEmpty(globalPlaceholders)) {
                data.put("global", globalPlaceholders);
            }
            Map<String, List<Map>> extraPlaceholders = event.getExtraPlaceholders();
            if (!CollectionUtils.isNullOrEmpty(extraPlaceholders)) {
                // Each extra key becomes its own entry under data beside global; a key named
                // global is put afterwards and replaces the global placeholders.
                for (Map.Entry<String, List<Map>> entry : extraPlaceholders.entrySet()) {
                    data.put(entry.getKey(), entry.getValue());
                }
            }
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/event/" + id + "/trigger");
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity stringEntity = new StringEntity(toJson(request), UTF_8_ENCODING);
            httpPost.setEntity(stringEntity);
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Looks up the event id by name, then posts the contact's internal id and an optional data
     * object to event/{id}/trigger.
     */
    @Override
    public void triggerEvent(String name, Contact contact, Map<String, String> placeholders, Map<String, List<Map>> externalIdentifiers)
            throws EmarsysClientException {
        String id = getExternalEventIdByName(name);
        if (id == null) {
            throw new EmarsysClientException("Event with name: " + name + " is not found");
        }
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("key_id", "id");
            request.put("external_id", contact.getId());
            Map<String, Object> data = new HashMap<>();
            request.put("data", data);
            if (placeholders != null && !placeholders.isEmpty()) {
                // The placeholders are copied into a new HashMap, so later changes to the caller's
                // map do not alter this request.
                data.put("global", new HashMap<>(placeholders));
            }
            if (externalIdentifiers != null && !externalIdentifiers.isEmpty()) {
                for (Map.Entry<String, List<Map>> entry : externalIdentifiers.entrySet()) {
                    // As in the EmarsysEvent overload, an identifier key named global would
                    // replace the copied placeholders.
                    data.put(entry.getKey(), entry.getValue());
                }
            }
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/event/" + id + "/trigger");
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity stringEntity = new StringEntity(toJson(request), UTF_8_ENCODING);
            httpPost.setEntity(stringEntity);
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Fetches the full event list and returns the id of the first event whose name equals the
     * argument exactly, case included, or null; a null name throws NullPointerException from
     * equals.
     */
    private String getExternalEventIdByName(String name) {
        List<Event> eventsList = externalEvents();
        for (Event event : eventsList) {
            if (name.equals(event.getName())) {
                return event.getId();
            }
        }
        return null;
    }

    /**
     * Lists sources from GET /source; getSourceId and createSource build on this list.
     */
    @Override
    public List<Source> sourceList() throws EmarsysClientException {
        try {
            HttpGet httpGet = new HttpGet(apiConfig.getServiceUrl() + "/source");
            httpGet.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpGet.setHeader("Content-Type", "application/json");
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                return document.read("$.data", new TypeRef<List<Source>>() {});
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Linear, case-sensitive search that returns the first matching source's id; unlike the event
     * lookup, a missing name throws instead of returning null.
     */
    @Override
    public String getSourceId(String name) throws EmarsysClientException {
        List<Source> sourceList = sourceList();
        for (Source source : sourceList) {
            if (name.equals(source.getName())) {
                return source.getId();
            }
        }
        throw new EmarsysClientException("Source with name " + name + " is not found");
    }

    /**
     * Creates the source, then returns its id by listing sources again, because the create reply
     * is only checked for replyCode; if two sources share the name, the first one listed is
     * returned.
     */
    @Override
    public String createSource(String name) throws EmarsysClientException {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("name", name);
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/source/create");
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity stringEntity = new StringEntity(toJson(request), UTF_8_ENCODING);
            httpPost.setEntity(stringEntity);
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
        return getSourceId(name);
    }

    /**
     * Registers an auto-import whose file_pattern is a timestamped CSV name and returns that name,
     * so the caller can upload a file that matches it. Each mapping value is resolved to a field
     * id through Contact's JsonProperty annotations and matched against getAllFields.
     */
    @Override
    public String createAutoImport(String importName, Map<String, String> mappings) throws EmarsysClientException {
        // For importName "contacts" this gives contacts_<yyyyMMdd>_<HHmmss>.csv, stamped with the
        // local time of this call.
        String fileName = String.format("%s_%s.csv", importName, formatDateToString(new Date(), AUTOIMPORTNAME_DATE_FORMAT));
        try {
            Map<String, Object> request = new HashMap<>();
            // These settings describe the CSV layout the import reads: semicolon separator,
            // double-quote text separator, a header row and YYYY-MM-DD dates.
            request.put("separator", ";");
            request.put("language", "en");
            request.put("date_format", "YYYY-MM-DD");
            request.put("userlist_name", importName);
            request.put("text_separator", "\"");
            request.put("file_pattern", fileName);
            request.put("source", "");
            request.put("fieldnames", true);
            request.put("as_list", true);
            request.put("newsletter", false);
            request.put("skip_empty", true);
            request.put("update_only", false);
            request.put("enabled", true);
            List<EmarsysField> allFields = getAllFields();
            List<Map<String, Object>> fields = new ArrayList<>();
            int index = 0;
            for (String contactField : mappings.values()) {
                for (EmarsysField emarsysField : allFields) {
                    // The name is resolved again for every field in the inner loop; when it
                    // resolves to null, equals is false for every field and the mapping is
                    // skipped.
                    if (emarsysField.getId().equals(getContactFieldIdByName(contactField))) {
                        Map<String, Object> field = new LinkedHashMap<>();
                        // index advances only on a match, so the emitted ids run 0..n-1 over
                        // matched mappings in mapping order; unmatched mappings leave no gap.
                        field.put("id", index++);
                        // Choice lists are fetched only for single-choice fields and the opt-in
                        // field, each costing one more GET request.
                        field.put("values", getFieldValues(emarsysField));
                        field.put("field_name", emarsysField.getName());
                        field.put("element_name", emarsysField.getName());
                        field.put("element_id", emarsysField.getId());
                        // is_key is true only for the field named exactly "Email".
                        field.put("is_key", PK_FIELD.equals(emarsysField.getName()));
                        fields.add(field);
                        // Stops at the first field with the same id, so each mapping yields at
                        // most one entry.
                        break;
                    }
                }
            }
            request.put("fields", fields);
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/settings/autoimports");
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            StringEntity stringEntity = new StringEntity(toJson(request), UTF_8_ENCODING);
            httpPost.setEntity(stringEntity);
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
        // The file name is returned only after the server has accepted the definition; any failure
        // throws first.
        return fileName;
    }

    /**
     * Deletes an auto-import with a POST to settings/autoimports/{id}/delete that has no body;
     * only replyCode is checked.
     */
    @Override
    public void deleteAutoImportById(Long id) throws EmarsysClientException {
        try {
            HttpPost httpPost = new HttpPost(apiConfig.getServiceUrl() + "/settings/autoimports/" + id + "/delete");
            httpPost.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpPost.setHeader("Content-Type", "application/json");
            CloseableHttpResponse httpResponse = httpClient.execute(httpPost);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Lists auto-import definitions from GET settings/autoimports/, mapping $.data into
     * EmarsysAutoImport beans.
     */
    @Override
    public List<EmarsysAutoImport> getAllAutoImports() throws EmarsysClientException {
        try {
            HttpGet httpGet = new HttpGet(apiConfig.getServiceUrl() + "/settings/autoimports/");
            httpGet.setHeader("X-WSSE", getEmarsysAuthSignature());
            httpGet.setHeader("Content-Type", "application/json");
            CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
            try {
                DocumentContext document = JsonPath.parse(httpResponse.getEntity().getContent(), jsonPathConfiguration);
                Integer replyCode = document.read("$.replyCode", Integer.class);
                String replyText = document.read("$.replyText", String.class);
                if (replyCode != null && replyCode != 0) {
                    throw new EmarsysClientException(replyText);
                }
                return document.read("$.data", new TypeRef<List<EmarsysAutoImport>>() {});
            } finally {
                httpResponse.close();
            }
        } catch (IOException e) {
            throw new EmarsysClientException(e.getMessage(), e);
        }
    }

    /**
     * Returns the transformed choice list for single-choice fields and for field id 31, compared
     * by unboxing; every other field gets an empty list without a request.
     */
    private Object getFieldValues(EmarsysField emarsysField) {
        return emarsysField.getApplication_type() == EmarsysFieldType.SINGLE_CHOICE || emarsysField.getId()== OPTIN_ID
                ? getFieldValues(emarsysField.getId())
                : new ArrayList<>();
    }

    /**
     * Finds the Contact field whose Java name matches case-insensitively and parses its
     * JsonProperty value as the field id; the first declared match wins and no match returns null.
     */
    @Override
    public Integer getContactFieldIdByName(String name) {
        Field[] fields = Contact.class.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            if (field.getName().equalsIgnoreCase(name)) {
                // A matched field with no JsonProperty throws NullPointerException here, and a
                // non-numeric value throws NumberFormatException in Integer.valueOf.
                String annotationValue = field.getAnnotation(JsonProperty.class).value();
                return Integer.valueOf(annotationValue);
            }
        }
        return null;
    }

    /**
     * Closes the shared pooled client; later calls on this instance cannot reuse it, so this must
     * run after all other work.
     */
    public void destroy() throws Exception {
        httpClient.close();
    }
    
}
