/*
 * Writes an EndnoteContainer as an "EndnoteContainer" element. It writes the base elements, then
 * the style under "Style", then each child. These element names line up with the processors in
 * EndnoteContainerDeserializer, so renaming one side alone puts the two out of step.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl;

import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer implementation for EndnoteContainer.
 */
public class EndnoteContainerSerializer extends NonLeafContentElementSerializer<EndnoteContainer>
{
	public EndnoteContainerSerializer()
	{
		super("EndnoteContainer");
	}

	protected void serializeElements(EndnoteContainer container, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(container, output, context);
		serializeElement("Style", container.getStyle(), output, context);
		// Children come after the style, in the order getChildren yields them.
		serializeChildrenIterable(container.getChildren(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}

	/**
	 * Factory that is used to create serializers for endnote containers.
	 * 
	 * @see EndnoteContainer
	 */
	public static class Factory implements SerializerFactory<EndnoteContainer>
	{
		@Override
		public EndnoteContainerSerializer createSerializer()
		{
			return new EndnoteContainerSerializer();
		}
	}
}
