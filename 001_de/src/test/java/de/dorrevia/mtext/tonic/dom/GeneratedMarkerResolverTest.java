package de.dorrevia.mtext.tonic.dom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.dom.marker.Marker;
import org.junit.jupiter.api.Test;

/**
 * Spans in a row with the same generated marker form one chain of continued markers.
 */
class GeneratedMarkerResolverTest {

    private static Span spanWithMarker(String name) {
        Marker marker = Marker.builder(null).setName(name).build();
        return new Span(null) {
            @Override
            public Marker getGeneratedMarker() {
                return marker;
            }
        };
    }

    /** Of three spans with marker "m", the second is continued by the third. */
    @Test
    void middleOfThreeMarkersHasContinuation() {
        GeneratedMarkerResolver resolver = new GeneratedMarkerResolver();
        Span[] spans = { spanWithMarker("m"), spanWithMarker("m"), spanWithMarker("m") };
        for (Span span : spans) {
            resolver.spanStart(span, null);
        }

        assertTrue(spans[1].getGeneratedMarker().hasContinuation());
        assertFalse(spans[2].getGeneratedMarker().hasContinuation());
    }
}
