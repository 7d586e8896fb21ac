/*
 * Checks getChildByUID on a root instance with one Tag child whose UUID has been set to a
 * placeholder value.
 */
package de.dorrevia.mtext.format.dataprovider;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import de.dorrevia.mtext.format.datamapping.MetadataNode;

class MetadataNodeInstanceTest {

    @Test
    void storedPlaceholderTakesOverTheFirstUuidOnly() {
        MetadataNodeInstance root = new MetadataNodeInstance(new MetadataNode("Metadata"), null);
        MetadataNodeInstance tag = root.addChildNodeInstance(new MetadataNode("Tag"), "a", false);
        // An equal placeholder, as read back from storage.
        tag.setUUID(new UUID(1, 1));
        UUID first = UUID.randomUUID();

        // The first lookup, with a fresh random UUID, must return the child. A second lookup with
        // another random UUID must find nothing, so the placeholder answers only once.
        assertSame(tag, root.getChildByUID("Tag", first));
        assertNull(root.getChildByUID("Tag", UUID.randomUUID()));
    }
}
