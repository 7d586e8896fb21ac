/*
 * Checks how MTX URLs and backslash resource names are recognised and turned into resource names.
 */
package de.dorrevia.moms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MtextUrlsTest {

    @Test
    void mtextUrlsBecomeResourceNames() {
        String url = "MTX://Letters/Forms/Offer?version=2";
        assertTrue(MtextUrls.isMtextResourceNameOrUrl(url));
        assertTrue(MtextUrls.isMtextResourceNameOrUrl("\\\\Letters\\Offer"));
        assertFalse(MtextUrls.isMtextResourceNameOrUrl("file:/tmp/offer"));
        assertEquals("\\\\Letters\\Forms\\Offer", MtextUrls.convertUrlToResourceName(MtextUrls.cutQuery(url)));
        assertEquals("file:/tmp/a", MtextUrls.convertUrlToResourceName("file:/tmp/a"));
    }
}
