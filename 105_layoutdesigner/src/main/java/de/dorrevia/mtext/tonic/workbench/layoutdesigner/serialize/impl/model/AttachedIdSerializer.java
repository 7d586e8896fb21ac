/*
 * Writes an AttachedId as an AttachedId element whose text is its integer id. This is the reverse
 * of AttachedIdDeserializer.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AttachedId;

public class AttachedIdSerializer extends AbstractSerializer<AttachedId> {

	public static class Factory implements SerializerFactory<AttachedId> {

		@Override
		public AttachedIdSerializer createSerializer() {
			return new AttachedIdSerializer();
		}
	}

	public AttachedIdSerializer() {
		super("AttachedId");
	}

	@Override
	protected void serializeElementText(AttachedId value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElementText(value, output, context);
		// The id is turned into text with the same integer converter that the deserializer uses,
		// so an id of 7 is written as text and parsed back as 7.
		serializeText(context.getSerializedText(value, new IntegerConverter(), value.getId()), output);
	}
}
