package com._1c.license.activator.hard;

/**
 * Tells this machine's operating system family.
 */
public final class OsFamilyInfo {

    /**
     * @return the family named by {@code os.name}
     * @throws ComputerInfoException for a system of no known family
     */
    public OsFamily getOsFamily() {
        // A missing property reads as empty and ends in the exception. The prefix checks are
        // case-sensitive.
        String name = System.getProperty("os.name", "");
        if (name.startsWith("Windows")) {
            return OsFamily.WINDOWS;
        }
        if (name.startsWith("Linux")) {
            return OsFamily.LINUX;
        }
        if (name.startsWith("Mac")) {
            return OsFamily.MACOS;
        }
        throw new ComputerInfoException("Unknown operating system: " + name);
    }
}
