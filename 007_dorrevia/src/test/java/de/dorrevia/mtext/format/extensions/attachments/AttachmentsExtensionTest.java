/*
 * Tests that an attachment whose stored name contains a space is resolved through the extension's
 * wrapping URI resolver.
 */
package de.dorrevia.mtext.format.extensions.attachments;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import javax.xml.transform.URIResolver;

import org.junit.jupiter.api.Test;

class AttachmentsExtensionTest {

    @Test
    void attachmentWithSpaceInItsNameIsResolved() throws Exception {
        AttachmentsExtension extension = new AttachmentsExtension();
        extension.addData("/embedded/img/my logo.png", new byte[] {1, 2, 3});
        // The wrapped resolver always returns null, so a non-null result can only come from the
        // extension's own attachments.
        URIResolver resolver = extension.wrapURIResolver((href, base) -> null);

        assertNotNull(resolver.resolve("mtx:~\\img\\my logo.png", null));
    }
}
