/*
 * Reads a tree position from attributes only: "length" is converted to an Integer and "positions"
 * to an Integer array, and both are passed to the ForceVisibilityTreePosition constructor.
 * ForceVisibilityDeserializer's "Position" child processor names this deserializer's target class.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.IntegerArrayConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.testcase.ForceVisibilityTreePosition;

public class ForceVisibilityTreePositionDeserializer extends AbstractPropDeserializer<ForceVisibilityTreePosition> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ForceVisibilityTreePosition> {
		public ForceVisibilityTreePositionDeserializer createDeserializer() {
			return new ForceVisibilityTreePositionDeserializer();
		}
	}

	public ForceVisibilityTreePositionDeserializer() {
		super("ForceVisibilityTreePosition");
	}

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		setProp("Length", new IntegerConverter().deconvert(input.getAttributeValue("length")));
		// IntegerArrayConverter turns the positions text into the Integer[] that
		// createDeserializedObject casts to. Length and Positions come from separate attributes,
		// and nothing here checks that they agree.
		setProp("Positions", new IntegerArrayConverter().deconvert(input.getAttributeValue("positions")));
	}

	@Override
	protected ForceVisibilityTreePosition createDeserializedObject() {
		return new ForceVisibilityTreePosition((Integer) getProp("Length"), (Integer[]) getProp("Positions"));
	}
}
