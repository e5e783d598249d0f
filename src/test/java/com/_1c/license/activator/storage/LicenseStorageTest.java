/*
 * Tests LicenseStorage in a temporary folder: storing, listing, lookup by name prefix and removal.
 */
package com._1c.license.activator.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com._1c.license.activator.data.LicenseRequest;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseStorageTest {

    @TempDir
    File home;

    @Test
    void storesListsFetchesAndRemovesLicencesByName() {
        LicenseStorage storage = new LicenseStorage(new File(home, "licenses"));
        // The licenses folder doesn't exist yet, so File.list gives null and the list comes back
        // empty.
        assertEquals(List.of(), storage.getLicensesList());

        storage.addLicense(1001L, "second");
        storage.addLicense(new LicenseRequest(null, null, 1000L), "first");

        // The licence stored under request time 1000 and the one stored directly under 1001 both
        // show, sorted as strings.
        assertEquals(List.of("1000", "1001"), storage.getLicensesList());
        assertEquals(List.of("first", "second"), storage.getEncryptedLicensesByName("100"));
        assertEquals(List.of("second"), storage.getEncryptedLicensesByName("1001"));
        // Both names start with "100"; without all only the first in sorted order, 1000, is
        // deleted, and the later call with all deletes the one left.
        assertEquals(List.of("1000"), storage.removeLicense("100", false));
        assertEquals(List.of("1001"), storage.getLicensesList());
        assertEquals(List.of("1001"), storage.removeLicense("100", true));
        assertEquals(List.of(), storage.getLicensesList());
    }
}
