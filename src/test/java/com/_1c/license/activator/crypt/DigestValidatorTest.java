/*
 * Tests that DigestValidator reports a key it can't use as CryptException.
 */
package com._1c.license.activator.crypt;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.license.activator.data.LicenseRequest;

import org.junit.jupiter.api.Test;

class DigestValidatorTest {

    @Test
    void refusesTheKeyTheProgramHandsIt() {
        DigestValidator validator = new DigestValidator("");

        // validate builds the key before it serializes the request, so the refused key throws
        // before the request of nulls or the empty signature is used.
        assertThrows(CryptException.class, () -> validator.validate(new LicenseRequest(null, null, 0L), new byte[0]));
    }
}
