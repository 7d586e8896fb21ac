package de.dorrevia.mtext.tonic.resource;

import static org.junit.jupiter.api.Assertions.assertSame;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.additional.Pages;

import org.junit.jupiter.api.Test;

/**
 * An attachment manager without an attachment service, resolving locally only.
 */
class AttachmentManagerTest {

    /** A registered attachment is loaded back by its key. */
    @Test
    void loadsARegisteredAttachmentWithoutService() throws Exception {
        AttachmentManager manager = new AttachmentManager(null);
        AttachmentSection.AttachmentResourceKey key =
                AttachmentSection.AttachmentResourceKey.create(null, "letter.pdf", null, null);
        Pages pages = new Pages(null);
        manager.registerResource(key, pages);

        assertSame(pages, manager.loadResource(key));
    }
}
