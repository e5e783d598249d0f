package com._1c.license.activator.crypt;

/**
 * A key or a signature that can't be used.
 */
public class CryptException extends RuntimeException {

    /**
     * DigestValidator wraps any key or signature failure in this, keeping the cause.
     */
    private static final long serialVersionUID = 1L;

    public CryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
