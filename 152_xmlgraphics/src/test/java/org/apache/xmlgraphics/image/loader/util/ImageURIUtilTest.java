package org.apache.xmlgraphics.image.loader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Dimension;

import org.junit.jupiter.api.Test;

class ImageURIUtilTest {

    @Test
    void dimensionTagsTheURIOfEachSizeAndLeavesAnImageWithoutURIUntagged() {
        String uri = ImageURIUtil.addDimension("file:/img/a.png?hash=ab12", new Dimension(20, 10));
        assertEquals("file:/img/a.png?hash=ab12&dimension=20x10", uri);
        assertEquals("file:/img/a.png?hash=ab12&dimension=40x20", ImageURIUtil.addDimension(uri, new Dimension(40, 20)));
        // an image read from a source without a URI (a chart in the design view) is converted as it is
        assertNull(ImageURIUtil.addDimension(null, new Dimension(454, 227)));
    }
}
