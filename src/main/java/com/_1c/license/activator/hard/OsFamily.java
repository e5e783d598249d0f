package com._1c.license.activator.hard;

/**
 * The operating system families the licences know.
 */
public enum OsFamily {
    /**
     * OsFamilyInfo maps the os.name prefixes Windows, Linux and Mac to these.
     */
    WINDOWS,
    LINUX,
    MACOS
}
