/*
 * Keeps a computer's resources in an unmodifiable list, in the given order.
 */
package com._1c.license.activator.hard;

import java.io.Serializable;
import java.util.List;

/**
 * The hardware resources of one computer.
 */
public final class ComputerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<CompResource> resources;

    public ComputerInfo(List<CompResource> resources) {
        // List.copyOf throws NullPointerException for a null list or a null resource, and later
        // changes to the caller's list don't reach this copy.
        this.resources = List.copyOf(resources);
    }

    public List<CompResource> getResources() {
        return resources;
    }
}
