/*
 * Tests that the licence module gives its help text and registers ten command classes, each once.
 */
package com._1c.license.activator.ring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LicenseActivatorModuleTest {

    @Test
    void describesItselfAndRegistersEachCommandOnce() {
        LicenseActivatorModule module = new LicenseActivatorModule();
        // configure is called before the commands are read, as CommandHost does.
        module.configure();

        assertEquals("License management utility.", module.getShortDescription());
        assertEquals(10, module.getCommands().size());
        // Ten entries mapping to a set of ten distinct classes leave no room for repeats, so with
        // the size check this proves each class is registered exactly once; the command names
        // themselves are not checked.
        assertEquals(Set.of(ActivateLicenseCommand.class, ListLicenseCommand.class, InfoLicenseCommand.class,
                RemoveLicenseCommand.class, PrepareLicenseCommand.class, AcquireLicenseCommand.class,
                GenerateLicenseCommand.class, GetLicenseCommand.class, PutLicenseCommand.class,
                ValidateLicenseCommand.class),
            module.getCommands().stream().map(Map.Entry::getValue).collect(Collectors.toSet()));
    }
}
