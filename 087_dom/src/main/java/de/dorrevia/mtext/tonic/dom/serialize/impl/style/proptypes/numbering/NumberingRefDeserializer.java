/*
 * Reads a "NumberingRef" element from its two attributes. numberingId is stored as the raw string,
 * and level is parsed by IntegerConverter into an Integer. Both are then passed to the
 * NumberingRef constructor when the base class asks for the finished object.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class NumberingRefDeserializer extends AbstractPropDeserializer<NumberingRef> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<NumberingRef> {
		public NumberingRefDeserializer createDeserializer() {
			return new NumberingRefDeserializer();
		}
	}

	public NumberingRefDeserializer() {
		super("NumberingRef");
	}

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		setProp("NumberingId", input.getAttributeValue("numberingId"));
		// For example, level="3" is stored as the Integer 3 under Level. That property name must
		// match the getProp call in createDeserializedObject.
		setProp("Level", new IntegerConverter().deconvert(input.getAttributeValue("level")));
	}

	@Override
	protected NumberingRef createDeserializedObject() {
		// The casts match the stored types: a String from getAttributeValue and an Integer from
		// IntegerConverter.
		return new NumberingRef((String) getProp("NumberingId"), (Integer) getProp("Level"));
	}
}
