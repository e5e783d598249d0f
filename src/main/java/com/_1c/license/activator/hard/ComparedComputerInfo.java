package com._1c.license.activator.hard;

import java.util.List;

/**
 * The difference between two computers' resources.
 */
public final class ComparedComputerInfo {

    private final List<CompResource> added;
    private final List<CompResource> removed;

    /**
     * The lists are kept as passed, not copied. getDiff passes fresh ArrayLists, so they stay
     * mutable.
     */
    public ComparedComputerInfo(List<CompResource> added, List<CompResource> removed) {
        this.added = added;
        this.removed = removed;
    }

    /**
     * @return the resources the other computer has and this one lacks
     */
    public List<CompResource> getAdded() {
        return added;
    }

    /**
     * @return the resources this computer has and the other one lacks
     */
    public List<CompResource> getRemoved() {
        return removed;
    }
}
