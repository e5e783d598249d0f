package com._1c.license.activator.hard;

/**
 * The computer's details can't be had.
 */
public class ComputerInfoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * OsFamilyInfo throws this for an os.name of no known family.
     */
    public ComputerInfoException(String message) {
        super(message);
    }
}
