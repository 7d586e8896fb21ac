/*
 * Writes a Guideline as an element with position and type attributes and a nested AttachedIds
 * list, in the form that GuidelineDeserializer reads.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;

public class GuidelineSerializer extends AbstractSerializer<Guideline> {

	public static class Factory implements SerializerFactory<Guideline> {

		@Override
		public GuidelineSerializer createSerializer() {
			return new GuidelineSerializer();
		}
	}

	public GuidelineSerializer() {
		super("Guideline");
	}

	@Override
	protected void serializeAttributes(Guideline value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		serializeAttribute("position", new IntegerConverter(), value.getPosition(), output);
		// The type is written in the lower-case form produced by GuidelineTypeConverter. The
		// converter's deconvert upper-cases it again when reading.
		serializeAttribute("type", new GuidelineTypeConverter(), value.getType(), output);
	}

	@Override
	protected void serializeElements(Guideline value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		// The wrapper name AttachedIds must equal the name that GuidelineDeserializer registers,
		// or the ids are not read back.
		serializeIterable("AttachedIds", value.getAttachedIds(), output, context);
	}
}
