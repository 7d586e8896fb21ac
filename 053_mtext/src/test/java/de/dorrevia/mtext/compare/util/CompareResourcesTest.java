/*
 * Checks that getResourceFile names the zip after the part of the id after the last separator, "/"
 * or "\", so "jobs/run\42" gives CompareServerResources_42.zip.
 */
package de.dorrevia.mtext.compare.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CompareResourcesTest {

    @Test
    void theResourceFileIsNamedByThePartOfTheIdAfterTheLastSeparatorOfEitherKind() {
        assertEquals("CompareServerResources_42.zip",
                CompareResources.getInstance().getResourceFile("jobs/run\\42").getName());
    }
}
