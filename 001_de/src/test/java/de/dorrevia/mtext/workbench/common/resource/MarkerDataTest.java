package de.dorrevia.mtext.workbench.common.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.junit.jupiter.api.Test;

/**
 * A copy can be taken of a marker without attributes, for which the marker returns null, and
 * setAttributes replaces the copy's attributes, null clearing them, as IMarker says.
 */
class MarkerDataTest {

    @Test
    void copiesMarkerWithoutAttributesAndReplacesAttributes() throws Exception {
        IMarker marker = (IMarker) Proxy.newProxyInstance(IMarker.class.getClassLoader(),
                new Class<?>[] { IMarker.class }, (proxy, method, args) -> method.getReturnType() == boolean.class
                        ? Boolean.TRUE : method.getReturnType() == long.class ? Long.valueOf(0) : null);

        MarkerData copy = MarkerData.createFrom(marker);
        copy.setAttribute("a", 1);
        copy.setAttributes(Map.of("b", 2));

        assertEquals(Map.of("b", 2), copy.getAttributes());
        copy.setAttributes(null);
        assertTrue(copy.getAttributes().isEmpty());
    }
}
