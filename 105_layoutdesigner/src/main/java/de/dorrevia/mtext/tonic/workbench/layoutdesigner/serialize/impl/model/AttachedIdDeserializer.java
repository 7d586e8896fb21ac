/*
 * Reads an AttachedId element whose text content is an integer id. The text is parsed into an "Id"
 * prop during element-text handling, and createDeserializedObject later builds the AttachedId from
 * that prop.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AttachedId;

public class AttachedIdDeserializer extends AbstractPropDeserializer<AttachedId> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<AttachedId> {

		public AttachedIdDeserializer createDeserializer() {
			return new AttachedIdDeserializer();
		}
	}

	public AttachedIdDeserializer() {
		super("AttachedId");
	}

	@Override
	protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeElementText(input, context);
		// The element text is parsed with the integer converter, so text 42 is stored under "Id"
		// as Integer 42.
		setProp("Id", new IntegerConverter().deconvert(input.getElementText()));
	}

	@Override
	protected AttachedId createDeserializedObject() {
		// Reads back the Id prop that was set while the element text was parsed.
		return new AttachedId((Integer) getProp("Id"));
	}
}
