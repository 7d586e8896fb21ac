/*
 * Writes a NumberingRef as a "NumberingRef" element with numberingId and level attributes. These
 * are the names NumberingRefDeserializer reads.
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
		// The level goes through IntegerConverter, so 3 is written as "3", mirroring the deconvert
		// call on the read side. numberingId above is written unconverted.
		serializeAttribute("level", new IntegerConverter(), value.getLevel(), output);
	}

	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
