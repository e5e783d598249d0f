package com._1c.license.activator.ring;

/**
 * Stands in for the code's string decoder: it decodes nothing and returns its argument as it is,
 * so the strings it is handed stay hidden.
 */
final class ListLicenseCommand$ListLicenseCommand {

    private ListLicenseCommand$ListLicenseCommand() {
    }

    /**
     * Returns its argument unchanged, null included.
     */
    static String q(String text) {
        return text;
    }
}
