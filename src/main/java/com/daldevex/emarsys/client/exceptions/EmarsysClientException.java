/*
 * Unchecked exception for the client; extending RuntimeException means callers need neither
 * declare nor catch it.
 */
package com.daldevex.emarsys.client.exceptions;

public class EmarsysClientException extends RuntimeException{

    public EmarsysClientException(String message) {
        super(message);
    }

    public EmarsysClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public EmarsysClientException(Throwable cause) {
        super(cause);
    }

    /**
     * Passes through RuntimeException's flags that turn off suppressed-exception recording or
     * stack trace capture.
     */
    public EmarsysClientException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
