package org.apache.xmlgraphics.image.loader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class URIUtilTest {

    @Test
    void normalizedURIsNamePagesOnceAsLastQueryParameter() {
        // a later page in the fragment form moves to the query, 1-based
        String page3 = URIUtil.normalizeURI("file:/img/scan.tif?hash=ab12#page=3");
        assertEquals("file:/img/scan.tif?hash=ab12&page=3", page3);
        assertEquals(Integer.valueOf(2), ImageUtil.getPageIndexFromURI(page3));
        assertTrue(URIUtil.isURINormalized(page3));
        assertSame(page3, URIUtil.normalizeURI(page3));

        // the first page is not named at all, and validAtTS goes where a hash identifies the content
        assertEquals("file:/img/scan.tif?hash=ab12",
                URIUtil.normalizeURI("file:/img/scan.tif?validAtTS=1700000000&hash=ab12&page=1"));
        // without a hash validAtTS stays
        assertTrue(URIUtil.isURINormalized("file:/img/scan.tif?validAtTS=1700000000"));

        // a page parameter that is not last is moved to the end
        assertFalse(URIUtil.isURINormalized("file:/img/scan.tif?page=2&hash=ab12"));
        assertEquals("file:/img/scan.tif?hash=ab12&page=2", URIUtil.normalizeURI("file:/img/scan.tif?page=2&hash=ab12"));
    }

    @Test
    void movingThePageKeepsTheRestOfTheFragment() {
        assertEquals("file:/img/plan.svg?page=3#svgView(viewBox(0,0,10,10))",
                URIUtil.normalizeURI("file:/img/plan.svg#svgView(viewBox(0,0,10,10)),page=3"));
    }
}
