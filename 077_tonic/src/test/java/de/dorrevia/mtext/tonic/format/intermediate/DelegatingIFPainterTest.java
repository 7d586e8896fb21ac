/*
 * Checks which calls DelegatingIFPainter passes to each of its painters. recorder builds dynamic
 * proxies that only log the names of the painter methods called on them. The test wraps one plain
 * and one caching recorder, paints a rectangle before, inside and after a cached segment, and
 * compares the two logs.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.fop.render.intermediate.IFCachingPainter;
import org.apache.fop.render.intermediate.IFPainter;
import org.junit.jupiter.api.Test;

class DelegatingIFPainterTest {

    /** A painter that records the names of the calls it gets; a caching one repeats every segment. */
    private static IFPainter recorder(List<String> calls, boolean caching) {
        // The caching recorder implements IFCachingPainter as well, which is what sets it apart
        // from the plain one.
        Class<?>[] types = caching ? new Class<?>[] {IFPainter.class, IFCachingPainter.class}
                : new Class<?>[] {IFPainter.class};
        return (IFPainter) Proxy.newProxyInstance(IFPainter.class.getClassLoader(), types, (proxy, method, args) -> {
            // Methods declared by Object are answered without logging; returning null there would
            // fail, because a proxy throws a NullPointerException when its handler returns null
            // for a primitive return type such as hashCode's int.
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                        ? System.identityHashCode(proxy) : "recorder";
            }
            calls.add(method.getName());
            // Boolean methods answer false for the same reason; every other method returns null.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    @Test
    void pageCallsReachEveryPainterButNotOneThatRepeatsACachedSegment() throws Exception {
        List<String> plain = new ArrayList<String>();
        List<String> caching = new ArrayList<String>();
        DelegatingIFPainter painter = new DelegatingIFPainter(Arrays.asList(recorder(plain, false), recorder(caching, true)));

        painter.fillRect(new Rectangle(0, 0, 10, 10), Color.RED);
        // The delegating painter reports the segment as started, although the only caching
        // delegate answers false.
        assertTrue(painter.startCachedSegment(new Point(0, 0), "static"));
        painter.fillRect(new Rectangle(0, 0, 5, 5), Color.BLUE);
        painter.endCachedSegment();
        painter.fillRect(new Rectangle(0, 0, 1, 1), Color.GREEN);

        // The plain painter gets all three rectangles, even the one inside the segment, but
        // neither segment call.
        assertEquals(Arrays.asList("fillRect", "fillRect", "fillRect"), plain);
        // The caching painter gets the start of the segment, but neither the rectangle inside it
        // nor endCachedSegment.
        assertEquals(Arrays.asList("fillRect", "startCachedSegment", "fillRect"), caching);
    }
}
