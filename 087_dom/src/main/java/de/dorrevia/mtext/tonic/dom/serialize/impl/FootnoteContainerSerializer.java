/*
 * Writes a FootnoteContainer as a "FootnoteContainer" element. It writes the base elements, then
 * the style under "Style", then every child. The names and order mirror the processors that
 * FootnoteContainerDeserializer registers, so renaming one side alone leaves them mismatched.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer implementation for FootnoteContainer.
 */
public class FootnoteContainerSerializer extends NonLeafContentElementSerializer<FootnoteContainer>
{
	public FootnoteContainerSerializer()
	{
		super("FootnoteContainer");
	}

	protected void serializeElements(FootnoteContainer container, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(container, output, context);
		serializeElement("Style", container.getStyle(), output, context);
		// Children are written last, in the order getChildren yields them.
		serializeChildrenIterable(container.getChildren(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}

	/**
	 * Factory that is used to create serializers for footnote containers.
	 * 
	 * @see FootnoteContainer
	 */
	public static class Factory implements SerializerFactory<FootnoteContainer>
	{
		@Override
		public FootnoteContainerSerializer createSerializer()
		{
			return new FootnoteContainerSerializer();
		}
	}
}
