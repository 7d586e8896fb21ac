/*
 * Rebuilds a ForceVisibility from a "ForceVisibility" element. The visible and designMode
 * attributes become Boolean props via BooleanConverter. A "Position" child becomes a
 * ForceVisibilityTreePosition prop. createDeserializedObject combines the three into the
 * constructor call.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.testcase.ForceVisibility;
import de.dorrevia.mtext.tonic.testcase.ForceVisibilityTreePosition;

public class ForceVisibilityDeserializer extends AbstractPropDeserializer<ForceVisibility> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ForceVisibility> {
		public ForceVisibilityDeserializer createDeserializer() {
			return new ForceVisibilityDeserializer();
		}
	}

	public ForceVisibilityDeserializer() {
		super("ForceVisibility");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		// Each attribute's text goes through a fresh BooleanConverter, and the result is cast to
		// Boolean at creation. The "visible" attribute is stored under the key "ForceVisible", so
		// the keys here must match the ones read in createDeserializedObject.
		setProp("ForceVisible", new BooleanConverter().deconvert(input.getAttributeValue("visible")));
		setProp("DesignMode", new BooleanConverter().deconvert(input.getAttributeValue("designMode")));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<ForceVisibilityTreePosition>("Position",
				ForceVisibilityTreePosition.class) {
			public void processDeserializedChild(ForceVisibilityTreePosition value) throws SerializationException {
				// Unlike addProp in DataSourcePropertiesDeserializer, setProp stores a single
				// value, which the constructor call casts to ForceVisibilityTreePosition.
				setProp("Position", value);
			}
		});
	}

	@Override
	protected ForceVisibility createDeserializedObject() {
		return new ForceVisibility((ForceVisibilityTreePosition) getProp("Position"),
				(Boolean) getProp("ForceVisible"), (Boolean) getProp("DesignMode"));
	}
}
