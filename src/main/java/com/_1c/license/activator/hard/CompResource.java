/*
 * Pairs a resource name with its value; equals and hashCode use both, so CompareProps matches
 * resources by name and value together, and ("disk", "1") and ("disk", "2") count as different
 * resources.
 */
package com._1c.license.activator.hard;

import java.io.Serializable;
import java.util.Objects;

/**
 * One hardware resource of a computer.
 */
public final class CompResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public CompResource(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof CompResource)) {
            return false;
        }
        CompResource resource = (CompResource) other;
        return Objects.equals(name, resource.name) && Objects.equals(value, resource.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }
}
