/*
 * Writes a ColumnsDefinition as a "ColumnsDefinition" element that holds each column as a child,
 * in the order the columns iterable yields them. It adds no attributes or text of its own.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ColumnsDefinitionSerializer extends AbstractSerializer<ColumnsDefinition>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<ColumnsDefinition>
	{
		@Override
		public ColumnsDefinitionSerializer createSerializer()
		{
			return new ColumnsDefinitionSerializer();
		}
	}

	public ColumnsDefinitionSerializer()
	{
		super("ColumnsDefinition");
	}
	
	@Override
	protected void serializeElements(ColumnsDefinition value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElements(value, output, context);
	
		// No wrapper element name is given here, unlike serializeIterable elsewhere, so the
		// columns sit directly inside ColumnsDefinition.
		serializeChildrenIterable(value.getColumns(), output, context);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
