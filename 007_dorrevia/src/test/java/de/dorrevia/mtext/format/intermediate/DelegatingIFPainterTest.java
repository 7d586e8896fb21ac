/*
 * Checks that DelegatingIFPainter removes a tab from the text it passes to a painter that is a
 * bare dynamic proxy, moving the tab's offset onto the next glyph.
 */
package de.dorrevia.mtext.format.intermediate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.apache.fop.render.intermediate.IFPainter;
import org.junit.jupiter.api.Test;

class DelegatingIFPainterTest {

    @Test
    void painterWithoutTabProtectionGetsTheTabOffsetMergedIntoTheNextGlyph() throws Exception {
        Object[] drawn = new Object[2];
        IFPainter plain = (IFPainter) Proxy.newProxyInstance(IFPainter.class.getClassLoader(),
                new Class<?>[] {IFPainter.class}, (proxy, method, args) -> {
                    if (method.getName().equals("drawText")) {
                        drawn[0] = args[4];
                        drawn[1] = args[5];
                    }
                    // Boolean-returning painter methods answer false on the proxy and all others
                    // return null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });

        new DelegatingIFPainter(plain).drawText(0, 0, 0, 0, new int[] {0, 10, 20, 30}, "A\tBC");

        assertEquals("ABC", drawn[1]);
        // With dx 0, 10, 20, 30 for A, tab, B, C, the tab's 10 is added to B's 20, giving 30, and
        // the tab's entry is dropped: 0, 30, 30.
        assertArrayEquals(new int[] {0, 30, 30}, (int[]) drawn[0]);
    }
}
