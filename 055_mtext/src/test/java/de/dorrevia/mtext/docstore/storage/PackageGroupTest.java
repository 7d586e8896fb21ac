/*
 * Checks that PackageGroup.compareTo sorts a dotted label that extends another label after that
 * label, and does so in both directions of the comparison.
 */
package de.dorrevia.mtext.docstore.storage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.clientserver.updates.PackageType;

import org.junit.jupiter.api.Test;

/**
 * Package groups are ordered by their dotted version labels.
 */
class PackageGroupTest
{
    private static PackageGroup group(String versionLabel)
    {
        // Only the version label varies and every other argument is the same, so any ordering
        // difference comes from the label.
        return new PackageGroup(1, "demo", versionLabel, 1, null, null, null, null, null, null, null, null,
            PackageType.COMPLETE);
    }

    @Test
    void aLabelWithMorePartsComesAfterTheLabelItStartsWith()
    {
        assertTrue(group("1.3.0").compareTo(group("1.3.0.2")) < 0);
        assertTrue(group("1.3.0.2").compareTo(group("1.3.0")) > 0);
    }
}
