/*
 * Serializes a group in which a polyline and a polygon share one PaintAttributes instance. It
 * checks that the polygon still gets its fill-on line and a .GRF .CAA line, even though the
 * attributes equal those of the object before it.
 */
package de.dorrevia.mtext.editor.model.graf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The MGraf lines written for the graf objects of a vector image.
 */
class MGrafSerializerTest {

    @Test
    void aPolygonAfterAPolyLineWithTheSamePaintAttributesKeepsItsFill() throws Exception {
        PaintAttributes attributes = new PaintAttributes();
        Group group = new Group();
        group.addComponent(new PolyLine(0, 0, attributes));
        group.addComponent(new Polygon(0, 0, attributes));

        List<String> lines = Arrays.asList(new MGrafSerializer().serialize(group));

        // The list is passed as the message, so a failure prints every line written.
        assertTrue(lines.contains(".GRF .APV ON"), lines.toString());
        assertTrue(lines.stream().anyMatch(line -> line.startsWith(".GRF .CAA ")), lines.toString());
    }
}
