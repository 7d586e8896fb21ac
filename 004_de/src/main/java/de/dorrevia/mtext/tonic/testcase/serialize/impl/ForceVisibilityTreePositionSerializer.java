/*
 * Writes a ForceVisibilityTreePosition as a "ForceVisibilityTreePosition" element in the tonic dom
 * namespace. It has two attributes, length and positions, and each is turned into text by a
 * converter. ForceVisibilitySerializer embeds this output as its "Position" child.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerArrayConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.testcase.ForceVisibilityTreePosition;

public class ForceVisibilityTreePositionSerializer extends AbstractSerializer<ForceVisibilityTreePosition>
{
    public static class Factory implements AbstractSerializer.SerializerFactory<ForceVisibilityTreePosition>
    {
        @Override
        public ForceVisibilityTreePositionSerializer createSerializer()
        {
            return new ForceVisibilityTreePositionSerializer();
        }
    }

    public ForceVisibilityTreePositionSerializer()
    {
        super("ForceVisibilityTreePosition");
    }

    @Override
    protected void serializeAttributes(ForceVisibilityTreePosition value, Output output, SerializerContext context)
        throws SerializationException
    {
        super.serializeAttributes(value, output, context);
        serializeAttribute("length", new IntegerConverter(), value.getLength(), output);
        // The whole integer array goes into the single "positions" attribute through
        // IntegerArrayConverter. "length" is written separately through IntegerConverter, so the
        // two travel as independent attributes.
        serializeAttribute("positions", new IntegerArrayConverter(), value.getPositions(), output);
    }

    @Override
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
