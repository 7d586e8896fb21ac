/*
 * Writes a StyleCollection as a StyleCollection element in the tonic DOM namespace. The base
 * class's elements come first, then a Constants element built from getConstants, then each child
 * style in the order getChildren iterates them.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for {@link StyleCollection}.
 */
public class StyleCollectionSerializer extends AbstractSerializer<StyleCollection> {


	public StyleCollectionSerializer() {
		super("StyleCollection");
	}


	@Override
	protected void serializeElements(StyleCollection value, Output output, SerializerContext context) throws
			SerializationException {
		super.serializeElements(value, output, context);
		// Constants goes after the inherited elements and before the children, which fixes that
		// order in the output.
		serializeElement("Constants", value.getConstants(), output, context);
		serializeChildrenIterable(value.getChildren(), output, context);
	}


	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}


	public static class Factory implements SerializerFactory<StyleCollection> {
		@Override
		public StyleCollectionSerializer createSerializer() {
			return new StyleCollectionSerializer();
		}
	}
}
