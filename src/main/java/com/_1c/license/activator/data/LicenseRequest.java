package com._1c.license.activator.data;

import com._1c.license.activator.hard.ComputerInfo;

import java.io.Serializable;

/**
 * A licence request: the owner, the computer and the time it was made.
 */
public final class LicenseRequest implements Serializable {

    /**
     * Changing this or any field's type changes the signed bytes.
     */
    private static final long serialVersionUID = 1L;

    private final CustomerInfo customer;
    private final ComputerInfo computer;
    /**
     * This is also the licence's file name in LicenseStorage, so two requests made in the same
     * millisecond are stored under one name.
     */
    private final long time;

    /**
     * @param customer the licence owner
     * @param computer the computer the licence is for
     * @param time when the request was made, in milliseconds
     */
    public LicenseRequest(CustomerInfo customer, ComputerInfo computer, long time) {
        this.customer = customer;
        this.computer = computer;
        this.time = time;
    }

    public CustomerInfo getCustomer() {
        return customer;
    }

    public ComputerInfo getComputer() {
        return computer;
    }

    public long getTime() {
        return time;
    }
}
