/*
 * Writes a Guidelines object as a Guidelines element that contains a wrapped Guideline list
 * followed by a BackgroundImage element.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guidelines;

public class GuidelinesSerializer extends AbstractSerializer<Guidelines> {

	public static class Factory implements SerializerFactory<Guidelines> {

		@Override
		public GuidelinesSerializer createSerializer() {
			return new GuidelinesSerializer();
		}
	}

	public GuidelinesSerializer() {
		super("Guidelines");
	}

	@Override
	protected void serializeElements(Guidelines value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		// These element names must match the processors registered in GuidelinesDeserializer for
		// the values to be read back.
		serializeIterable("Guidelines", value.getGuidelines(), output, context);
		serializeElement("BackgroundImage", value.getBackgroundImage(), output, context);
	}
}
