/*
 * Writes a NumberingRef as a "NumberingRef" element with two attributes: numberingId, passed as
 * returned by getNumberingId(), and level, turned into text by IntegerConverter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NumberingRefSerializer extends AbstractSerializer<NumberingRef> {

    public static class Factory implements SerializerFactory<NumberingRef> {
        public NumberingRefSerializer createSerializer() {
            return new NumberingRefSerializer();
        }
    }

    public NumberingRefSerializer() {
        super("NumberingRef");
    }

    protected void serializeAttributes(NumberingRef value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);

        serializeAttribute("numberingId", value.getNumberingId(), output);
        // getLevel() returns a primitive, so it is boxed with Integer.valueOf, the same way
        // LevelSerializer writes number. Unlike TextDefinitionSerializer, nothing is compared
        // against a default here, so a level of 0 goes through like any other.
        serializeAttribute("level", new IntegerConverter(), Integer.valueOf(value.getLevel()), output);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }
}
