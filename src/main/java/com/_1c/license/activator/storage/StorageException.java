package com._1c.license.activator.storage;

/**
 * The licence storage can't be read or written.
 */
public class StorageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps the I/O cause with the time or name of the licence involved.
     */
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
