// Stand-in for the host framework's command failure.
package com._1c.ring.framework.definition;

/**
 * A command's failure; its code is the exit code the host uses.
 */
public class CommandFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public CommandFailedException(String message) {
        this(1, message);
    }

    public CommandFailedException(String message, Throwable cause) {
        super(message, cause);
        this.code = 1;
    }

    public CommandFailedException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * @return the exit code
     */
    public int getCode() {
        return code;
    }
}
