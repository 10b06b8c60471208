package com.daldevex.emarsys.client.exceptions;

/**
 * Thrown when Emarsys refuses to create a contact whose email is already taken (reply code 2009).
 */
public class ContactAlreadyExistsException extends EmarsysClientException {

    public ContactAlreadyExistsException(String message) {
        super(message);
    }
}
