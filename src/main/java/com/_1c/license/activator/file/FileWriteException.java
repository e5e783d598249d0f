package com._1c.license.activator.file;

/**
 * A file that can't be written.
 */
public class FileWriteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Wraps the cause of a failed file write with a message.
     */
    public FileWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
