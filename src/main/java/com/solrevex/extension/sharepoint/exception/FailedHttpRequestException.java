package com.solrevex.extension.sharepoint.exception;

/**
 * This class represents a failed HTTP request
 */
public class FailedHttpRequestException extends RuntimeException {


    /**
     * Keeps the original exception as the cause so its stack trace survives.
     */
    public FailedHttpRequestException(String message, Exception ex) {
        super(message, ex);
    }
}
