/*
 * Tests CompareProps.getDiff on two computers that share one resource and differ in the value of
 * another.
 */
package com._1c.license.activator.hard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class ComparePropsTest {

    @Test
    void diffListsAddedAndRemovedResources() {
        CompResource cpu = new CompResource("cpu", "x86");
        CompResource oldDisk = new CompResource("disk", "1");
        CompResource newDisk = new CompResource("disk", "2");
        CompareProps licensed = new CompareProps.Builder()
            .computerInfo(new ComputerInfo(List.of(cpu, oldDisk)), OsFamily.LINUX).build();
        CompareProps current = new CompareProps.Builder()
            .computerInfo(new ComputerInfo(List.of(cpu, newDisk)), OsFamily.LINUX).build();

        // Added is current's resources minus licensed's, giving newDisk; removed is licensed's
        // minus current's, giving oldDisk; cpu is in both, so it is in neither result.
        ComparedComputerInfo diff = licensed.getDiff(current);

        assertEquals(List.of(newDisk), diff.getAdded());
        assertEquals(List.of(oldDisk), diff.getRemoved());
    }
}
