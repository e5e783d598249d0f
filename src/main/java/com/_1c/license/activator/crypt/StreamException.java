package com._1c.license.activator.crypt;

/**
 * Data that can't be written for signing.
 */
public class StreamException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown when the request can't be serialized for the signature check.
     */
    public StreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
