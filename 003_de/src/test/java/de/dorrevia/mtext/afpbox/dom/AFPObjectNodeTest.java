/*
 * Builds a container holding two page-group nodes whose begin fields carry names encoded in
 * IBM_500. It then adapts the container to a parent context with ISO_8859_1 and checks that each
 * child and its begin field now hold that charset.
 */
package de.dorrevia.mtext.afpbox.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AFPObjectNodeTest
{
    private static AFPObjectNode pageGroup(String paddedName) throws Exception
    {
        AFPObjectNode node = new AFPObjectNode();
        // The caller passes names padded with trailing spaces to eight characters, and the encoded
        // bytes become the field's data.
        node.setBegin(new AFPLeafNode(new StructuredField(0xD3A8AD, 0, null, paddedName.getBytes(AFPCharsets.IBM_500))));
        return node;
    }

    @Test
    void everyNamedChildAndItsBeginTakeOverANewParentCharset() throws Exception
    {
        AFPObjectNode container = new AFPObjectNode();
        container.addLast(pageGroup("FIRST   "));
        container.addLast(pageGroup("SECOND  "));

        container.adaptToParentTripletContext(new TripletContext(0, StandardCharsets.ISO_8859_1));

        String[] names = {"FIRST", "SECOND"};
        for (int i = 0; i < names.length; i++)
        {
            AFPObjectNode child = (AFPObjectNode) container.getChildren().get(i);
            assertEquals(StandardCharsets.ISO_8859_1, child.getParentTripletContext().mCharset);
            assertEquals(StandardCharsets.ISO_8859_1, child.getBegin().getParentTripletContext().mCharset);
            // Passes only if the name, encoded in IBM_500 before the switch, still reads back as
            // the text without its padding.
            assertEquals(names[i], child.getName());
        }
    }
}
