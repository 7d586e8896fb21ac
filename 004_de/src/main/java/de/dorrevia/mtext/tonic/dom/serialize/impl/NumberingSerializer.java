/*
 * Writes a Numbering as element "Numbering" in namespace "urn:dorrevia:mtext:tonic:dom", adding
 * only its Style after the inherited elements. NumberingDeserializer reads that "Style" child back
 * into the builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NumberingSerializer extends ContentElementSerializer<Numbering> {

	public static class Factory implements AbstractSerializer.SerializerFactory<Numbering> {
		@Override
		public NumberingSerializer createSerializer() {
			return new NumberingSerializer();
		}
	}

	public NumberingSerializer() {
		super("Numbering");
	}

	@Override
	protected void serializeElements(Numbering value, Output output,
			SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);

		// Style follows the inherited elements and is the only element this class adds.
		serializeElement("Style", value.getStyle(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
