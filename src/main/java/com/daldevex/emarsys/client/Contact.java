/*
 * Bean for one contact, read and written by Jackson, in which the JSON key of each property is the
 * account's field id as a string, except id and uid, which keep their names. Unknown keys are
 * ignored on reading, so a reply that carries more fields than are mapped here still binds.
 * Lookups and updates use id or uid, while email must be unique when a contact is created.
 */
package com.daldevex.emarsys.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * An Emarsys contact. Each property is mapped to its Emarsys field id, the key the API reads and writes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact {

    /**
     * Internal id: getContactById and updateContact find the contact by it.
     */
    @JsonProperty("id")
    private String id;

    /**
     * Second identifier, taken by getContactByUid and by unsubscribeContact.
     */
    @JsonProperty("uid")
    private String uid;

    @JsonProperty("1")
    private String firstName;

    @JsonProperty("2")
    private String lastName;

    /**
     * Key "3", the field the tests read back under the name Email; lookups by email match on it,
     * and a second contact with the same address is refused.
     */
    @JsonProperty("3")
    private String email;

    /**
     * Stored as a Date; the tests read it back as the same instant it was written with.
     */
    @JsonProperty("4")
    private Date dateOfBirth;

    @JsonProperty("9")
    private String title;

    @JsonProperty("17")
    private String jobPosition;

    /**
     * Key "18", the field whose removal from the account's field list leaves an empty header cell
     * in a WebDAV upload.
     */
    @JsonProperty("18")
    private String company;

    @JsonProperty("26")
    private String emailFormat;

    /**
     * Key "30" is reported as a numeric field, yet it is held here as a String, so the value is
     * passed through as it arrives.
     */
    @JsonProperty("30")
    private String responseRate;

    /**
     * Held as the OptIn enum rather than as text: the codes "1" and "2" map to TRUE and FALSE, an
     * empty string maps to DEFAULT, and any other code throws IllegalArgumentException.
     */
    @JsonProperty("31")
    private OptIn optIn;

    @JsonProperty("32")
    private String userStatus;

    @JsonProperty("33")
    private String source;

    @JsonProperty("34")
    private String form;

    @JsonProperty("35")
    private String registrationLanguage;

    @JsonProperty("36")
    private String newsletter;

    @JsonProperty("46")
    private String salutation;

    /**
     * Key "48", the field id that the lookup by the name DateOfFirstRegistration returns.
     */
    @JsonProperty("48")
    private Date dateOfFirstRegistration;

    public String getId() {
        return id;
    }

    /**
     * A contact holding only an id and the values to change is enough for updateContact; fields
     * left null keep their stored values.
     */
    public void setId(final String id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(final String uid) {
        this.uid = uid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(final Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getJobPosition() {
        return jobPosition;
    }

    public void setJobPosition(final String jobPosition) {
        this.jobPosition = jobPosition;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(final String company) {
        this.company = company;
    }

    public String getEmailFormat() {
        return emailFormat;
    }

    public void setEmailFormat(final String emailFormat) {
        this.emailFormat = emailFormat;
    }

    public String getResponseRate() {
        return responseRate;
    }

    public void setResponseRate(final String responseRate) {
        this.responseRate = responseRate;
    }

    public OptIn getOptIn() {
        return optIn;
    }

    public void setOptIn(final OptIn optIn) {
        this.optIn = optIn;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(final String userStatus) {
        this.userStatus = userStatus;
    }

    public String getSource() {
        return source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public String getForm() {
        return form;
    }

    public void setForm(final String form) {
        this.form = form;
    }

    public String getRegistrationLanguage() {
        return registrationLanguage;
    }

    public void setRegistrationLanguage(final String registrationLanguage) {
        this.registrationLanguage = registrationLanguage;
    }

    public String getNewsletter() {
        return newsletter;
    }

    public void setNewsletter(final String newsletter) {
        this.newsletter = newsletter;
    }

    public String getSalutation() {
        return salutation;
    }

    public void setSalutation(final String salutation) {
        this.salutation = salutation;
    }

    public Date getDateOfFirstRegistration() {
        return dateOfFirstRegistration;
    }

    public void setDateOfFirstRegistration(final Date dateOfFirstRegistration) {
        this.dateOfFirstRegistration = dateOfFirstRegistration;
    }
}
