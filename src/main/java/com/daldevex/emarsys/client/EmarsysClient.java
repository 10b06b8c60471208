package com.daldevex.emarsys.client;

import com.daldevex.emarsys.client.beans.ApiConfig;
import com.daldevex.emarsys.client.beans.EmarsysEvent;
import com.daldevex.emarsys.client.beans.SftpConfig;
import com.daldevex.emarsys.client.beans.WebDavConfig;
import com.daldevex.emarsys.client.exceptions.EmarsysClientException;
import com.daldevex.emarsys.client.util.EmarsysAutoImport;
import com.daldevex.emarsys.client.util.EmarsysField;

import java.util.List;
import java.util.Map;

/**
 * Emarsys Client - connects to Emarsys to allow for syncing of contact data etc...
 */
public interface EmarsysClient {

    /**
     * Get contacts by email.
     */
    List<Contact> getContactsByEmail(String email) throws EmarsysClientException;

    /**
     * Get a contact by UID.
     */
    Contact getContactByUid(final String uid);

    /**
     * Create a contact in Emarsys.
     *
     * @param newContact - The contact to be created.
     * @return The created contact.
     */
    Contact createContact(final Contact newContact) throws EmarsysClientException;

    /**
     * Add a list of contacts stored as Contacts to a CSV file and upload it to Emarsys.
     *
     * @param contacts The contacts to add.
     * @param fileName The file name to save the CSV file to.
     * @param filter   a map of fields and values to bu used for filter creation
     *                 e.g. field = customerId && value . 123456
     *                 e.g. field = Last Name value = Test
     *                 will create a filter the use "All" eg all of the other filters
     * @throws EmarsysClientException Error thrown if cant write to file system or cant get data to upload to Emarsys.
     */
    void uploadContacts(final List<Contact> contacts, final String fileName, final Map<String, String> filter) throws EmarsysClientException;

    /**
     * Uploads a csv file to emarsys
     *
     * @param csvData the feed file content will be written to emarsys
     * @throws EmarsysClientException
     */
    void uploadCsvDataToSftp(final String csvData, final String fileName, final SftpConfig config) throws EmarsysClientException;

    /**
     * Add contacts to a contact list using the customer ID.
     *
     * @param contactListId The Emarsys contact list ID.
     * @param customerIds  The customer IDs.
     * @return the number of new subscribers added to the list
     */
    int addContactsByIdToContactList(final String contactListId, final List<String> customerIds) throws EmarsysClientException;

    /**
     * Remove contacts from a contact list using the customer ID.
     *
     * @param contactListId The Emarsys contact list ID.
     * @param customerIds  The customer IDs.
     * @return the amount of subscribtion removed from the list
     */
    int removeContactsByIdFromContactList(final String contactListId, final List<String> customerIds) throws EmarsysClientException;

    /**
     * Update contact details.
     *
     * @param contact The contact to update.
     * @pre - Contact must have an ID and this needs to match the Emarsys ID.
     */
    void updateContact(final Contact contact) throws EmarsysClientException;

    /**
     * Get the list of contact lists.
     *
     * @return The list of contact lists.
     */
    List<ContactList> getContactLists() throws EmarsysClientException;

    /**
     * Tell Emarsys to auto-import a file via webdav.
     *
     * @param fileName - The name of the file to import.
     * @param fields   - The map of field id = field name to import into Emarsys.
     * @return The ID of the auto-import.
     */
    String createAutoImport(final String fileName, final Map<String, String> fields) throws EmarsysClientException;

    /**
     * Get a list of Emarsys external events that can be triggered.
     */
    List<Event> externalEvents() throws EmarsysClientException;

    /**
     * Trigger an event on Emarsys
     *
     * @param emarsysEvent The event containing all the required / optional data.
     */
    void triggerEvent(final EmarsysEvent emarsysEvent);

    /**
     * Trigger event on Emarsys
     *
     * @param externalEventName The name of the  event that needs to be triggered.
     * @param contact           the data that is to be set to the contact
     */
    void triggerEvent(final String externalEventName, final Contact contact) throws EmarsysClientException;

    /**
     * Trigger event on Emarsys
     *
     * @param externalEventName  The name of the  event that needs to be triggered.
     * @param contact            the data that is to be set to the contact
     * @param globalPlaceholders data that is to be passed to the placeholders at Global level
     */
    void triggerEvent(final String externalEventName, final Contact contact,
                      final Map<String, String> globalPlaceholders) throws EmarsysClientException;

    /**
     * Trigger event on Emarsys
     *
     * @param externalEventName  The name of the  event that needs to be triggered.
     * @param contact            the data that is to be set to the contact
     * @param globalPlaceholders data that is to be passed to the placeholders at Global level
     * @param extraPlaceholders  data that is to be passed to the placeholders at Extra level
     */
    void triggerEvent(final String externalEventName, final Contact contact,
                      final Map<String, String> globalPlaceholders,
                      final Map<String, List<Map>> extraPlaceholders) throws EmarsysClientException;

    /**
     * Get the list of sources.
     *
     * @return The list of sources.
     */
    List<Source> sourceList() throws EmarsysClientException;

    /**
     * Get the source for the given name if it exists.
     *
     * @param fullName - The name of the source we want the id for.
     */
    String getSourceId(final String fullName) throws EmarsysClientException;

    /**
     * Create a source in Emarsys.
     *
     * @param fullName - The unique name of the source to create.
     */
    String createSource(final String fullName) throws EmarsysClientException;

    /**
     * Update the email field for a contact.
     *
     * @param contact The contact containing the emarsys id and the new email address.
     */
    void updateContactEmail(final Contact contact) throws EmarsysClientException;

    /**
     * Unsubscribes/removes a contact from a contact list.
     *
     * @param emailId      - The id of the email the contact unsubscribes from.
     * @param launchListId - The launch list of that email.
     * @param contactUid   - The contact's UID.
     */
    void unsubscribeContact(final String emailId, final String launchListId, final String contactUid) throws EmarsysClientException;

    /**
     * Retrieves the list of all the fields that belong to contacts in Emarsys.
     */
    List<EmarsysField> getAllFields() throws EmarsysClientException;

    /**
     * Retrieves the choices of a contact field in Emarsys.
     *
     * @param fieldId - The id of the field.
     * @return List<Map < String, String>> - One map per choice, holding its "value" and "choice".
     * @throws EmarsysClientException
     */
    List<Map<String, String>> getFieldValues(Integer fieldId) throws EmarsysClientException;

    /**
     * Configure the clients
     * @param apiConfig - api configuration parameters
     * @param webDavConfig - webdav configuration parameters
     */
    public void updateConfig(final ApiConfig apiConfig, final WebDavConfig webDavConfig);

    /**
     * Remove an auto-import from Emarsys.
     *
     * @param autoImportId - The ID of the auto-import to remove.
     * @throws EmarsysClientException
     */
    void deleteAutoImportById(final Long autoImportId) throws EmarsysClientException;

    /**
     * Get all the active auto-imports from Emarsys.
     *
     * @return List of EmarsysAutoImport object.
     * @throws EmarsysClientException
     */
    List<EmarsysAutoImport> getAllAutoImports() throws EmarsysClientException;

    /**
     * Retrieves contact field id from Emarsys by name
     * @param contactFieldName - The name of the contact field.
     * @return The id of the contact field.
     */
    Integer getContactFieldIdByName(final String contactFieldName);
}
