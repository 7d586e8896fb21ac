/*
 * Writes a ColumnDefinition as a "ColumnDefinition" element. Its width and gap become attributes
 * converted by DualUnitValueConverter, and its rule becomes a nested "Rule" element. Both hooks
 * call the base version first, so the base output comes before these fields.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ColumnDefinitionSerializer extends AbstractSerializer<ColumnDefinition>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<ColumnDefinition>
	{
		@Override
		public ColumnDefinitionSerializer createSerializer()
		{
			return new ColumnDefinitionSerializer();
		}
	}

	public ColumnDefinitionSerializer()
	{
		super("ColumnDefinition");
	}
	
	@Override
	protected void serializeAttributes(ColumnDefinition value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
	
		// Width and gap both go through DualUnitValueConverter, with a new converter instance
		// built for each attribute.
		serializeAttribute("width", new DualUnitValueConverter(), value.getWidth(), output);
		serializeAttribute("gap", new DualUnitValueConverter(), value.getGap(), output);
	}
	
	@Override
	protected void serializeElements(ColumnDefinition value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElements(value, output, context);
	
		// The rule is passed along with the context, so it is written as a nested Rule element
		// rather than as an attribute.
		serializeElement("Rule", value.getRule(), output, context);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
