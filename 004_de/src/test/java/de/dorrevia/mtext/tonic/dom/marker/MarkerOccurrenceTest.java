/*
 * Builds three markers named m in one container, with indexes 0, 1 and 2, and a container part
 * created between the second and third. It then asks MarkerLogicManager which marker a visible-if
 * lookup picks: PREVIOUS must yield the second marker and NEXT the third, the ones nearest the
 * part.
 */
package de.dorrevia.mtext.tonic.dom.marker;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Visible-if markers of a part pick the markers around the part.
 */
class MarkerOccurrenceTest {

    private static MarkerInfo marker(Container container, String name, int index) {
        Span span = Span.builder(Par.builder(container).build()).build();
        return new MarkerInfo(Marker.builder(span).setName(name).build(), new PartInstancePath(), index);
    }

    @Test
    void previousAndNextAreTheMarkersNearestThePart() {
        Container container = Container.builder(null).build();
        MarkerInfo first = marker(container, "m", 0);
        MarkerInfo second = marker(container, "m", 1);
        // The call order places the part after the second marker and before the third, which is
        // the position the assertions rely on.
        ContainerPart part = ContainerPart.builder(container).build();
        MarkerInfo third = marker(container, "m", 2);
        List<MarkerInfo> markers = Arrays.asList(first, second, third);
        // The manager is built from null and an empty set; the lookup below gets the markers, the
        // part and its path as arguments.
        MarkerLogicManager manager = new MarkerLogicManager(null, Collections.emptySet());

        assertEquals(Arrays.asList(second),
                manager.resolveVisibleIfMarkerOccurence(markers, part, new PartInstancePath(), MarkerOccurrence.PREVIOUS));
        assertEquals(Arrays.asList(third),
                manager.resolveVisibleIfMarkerOccurence(markers, part, new PartInstancePath(), MarkerOccurrence.NEXT));
    }
}
