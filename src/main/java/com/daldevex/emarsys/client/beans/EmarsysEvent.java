/*
 * Carries the inputs for triggering one external event: the event name, the contact, and optional
 * global and extra placeholders. Each constructor sets a longer prefix of these fields, so
 * placeholders left out stay null and readers of the getters must allow for that. There are no
 * setters.
 */
package com.daldevex.emarsys.client.beans;

import com.daldevex.emarsys.client.Contact;

import java.util.List;
import java.util.Map;

/**
 * Wrapper class to populate data needed to trigger an external event
 */
public class EmarsysEvent {

    private String externalEventName;
    private Contact contact;
    private Map<String, String> globalPlaceholders;
    /**
     * Each key maps to a list of raw maps, so the entry types inside those maps are not checked at
     * compile time.
     */
    private Map<String, List<Map>> extraPlaceholders;

    public EmarsysEvent(final String externalEventName, final Contact contact) {
        this.externalEventName = externalEventName;
        this.contact = contact;
    }

    public EmarsysEvent(final String externalEventName, final Contact contact,
                        final Map<String, String> globalPlaceholders) {
        this.externalEventName = externalEventName;
        this.contact = contact;
        this.globalPlaceholders = globalPlaceholders;
    }

    public EmarsysEvent(final String externalEventName, final Contact contact,
                        final Map<String, String> globalPlaceholders, final Map<String, List<Map>> extraPlaceholders) {
        this.externalEventName = externalEventName;
        this.contact = contact;
        this.globalPlaceholders = globalPlaceholders;
        this.extraPlaceholders = extraPlaceholders;
    }

    public String getExternalEventName() {
        return externalEventName;
    }

    public Contact getContact() {
        return contact;
    }

    public Map<String, String> getGlobalPlaceholders() {
        return globalPlaceholders;
    }

    public Map<String, List<Map>> getExtraPlaceholders() {
        return extraPlaceholders;
    }
}
