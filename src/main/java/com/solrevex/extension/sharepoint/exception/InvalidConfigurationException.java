package com.solrevex.extension.sharepoint.exception;

/**
 * This class represents a SharePoint connection or path configuration that cannot be used.
 */
public class InvalidConfigurationException extends Exception {

    /**
     * For problems found in the configuration itself, with no underlying exception.
     */
    public InvalidConfigurationException(String message) {
        super(message);
    }

    /**
     * Keeps the original exception as the cause so its message can be shown to the user.
     */
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
