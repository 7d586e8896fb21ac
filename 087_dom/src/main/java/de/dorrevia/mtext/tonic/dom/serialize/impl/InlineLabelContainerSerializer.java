/*
 * Writes an InlineLabelContainer as a Label element in the tonic dom namespace. It emits Style and
 * then the children, after the elements that NonLeafContentElementSerializer writes.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class InlineLabelContainerSerializer extends NonLeafContentElementSerializer<InlineLabelContainer> {
	public static class Factory implements SerializerFactory<InlineLabelContainer> {
		@Override
		public InlineLabelContainerSerializer createSerializer() {
			return new InlineLabelContainerSerializer();
		}
	}

	public InlineLabelContainerSerializer() {
		super("Label");
	}

	@Override
	protected void serializeElements(InlineLabelContainer value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);

		serializeElement("Style", value.getStyle(), output, context);
		// Each child is written through serializeChildrenIterable, and
		// InlineLabelContainerDeserializer matches each one by element name against its ten
		// registered child processors.
		serializeChildrenIterable(value.getChildren(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
