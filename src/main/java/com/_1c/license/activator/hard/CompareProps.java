package com._1c.license.activator.hard;

import java.util.ArrayList;
import java.util.List;

/**
 * A computer's resources, read on an operating system family, ready to be compared with another's.
 */
public final class CompareProps {

    private final ComputerInfo computer;
    private final OsFamily osFamily;

    private CompareProps(ComputerInfo computer, OsFamily osFamily) {
        this.computer = computer;
        this.osFamily = osFamily;
    }

    /**
     * @param other the computer to compare with
     * @return the resources that {@code other} has and this one lacks, and those this one has and it lacks
     */
    public ComparedComputerInfo getDiff(CompareProps other) {
        // Example: this computer has cpu and disk 1, and other has cpu and disk 2. Then added is
        // [disk 2] and removed is [disk 1].
        List<CompResource> added = new ArrayList<>(other.computer.getResources());
        // removeAll drops every element equal to any resource here, duplicates included, and keeps
        // the order of the rest. osFamily takes no part.
        added.removeAll(computer.getResources());
        List<CompResource> removed = new ArrayList<>(computer.getResources());
        removed.removeAll(other.computer.getResources());
        return new ComparedComputerInfo(added, removed);
    }

    /**
     * Builds the properties of one computer.
     */
    public static final class Builder {

        private ComputerInfo computer;
        private OsFamily osFamily;

        public Builder computerInfo(ComputerInfo computer, OsFamily osFamily) {
            this.computer = computer;
            this.osFamily = osFamily;
            return this;
        }

        /**
         * Without a computerInfo call the computer is null, and getDiff then throws
         * NullPointerException.
         */
        public CompareProps build() {
            return new CompareProps(computer, osFamily);
        }
    }
}
