/*
 * Writes an EndnoteContainerStyle under the element name "EndnoteContainerStyle". The base style
 * elements come first, then the variants inside a "Variants" wrapper, which the deserializer reads
 * back through its matching wrapper processor, and then the child element styles.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializes an object of type {@link EndnoteContainerStyle}.
 */
public class EndnoteContainerStyleSerializer extends AbstractStyleSerializer<EndnoteContainerStyle>
{
	/** Factory class */
	public static class Factory
		implements AbstractSerializer.SerializerFactory<EndnoteContainerStyle>
	{
		@Override
		public EndnoteContainerStyleSerializer createSerializer()
		{
			return new EndnoteContainerStyleSerializer();
		}
	}

	//----------------------------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	//----------------------------------------------------------------------------------------------------------------

	/** Creates a new object. */
	public EndnoteContainerStyleSerializer()
	{
		// Uses the same element name that EndnoteContainerStyleDeserializer registers, so the
		// output can be read back.
		super("EndnoteContainerStyle");
	}

	//----------------------------------------------------------------------------------------------------------------
	// MEMBER FUNCTIONS
	//----------------------------------------------------------------------------------------------------------------

	@Override
	protected void serializeElements(EndnoteContainerStyle value, Output output, SerializerContext context) throws SerializationException
	{
		// Writes the base style elements before the endnote-specific ones.
		super.serializeElements(value, output, context);
		// Each variant is written inside a single "Variants" element.
		serializeIterable("Variants", value.getVariants(), output, context);
		// Child element styles are written after the variants, with no wrapper name.
		serializeChildrenIterable(value.getChildElementsStyles(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		// Returns a fixed namespace URN that qualifies the elements this serializer writes.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
