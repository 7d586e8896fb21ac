/*
 * Writes a ColumnRule as a "ColumnRule" element whose width, style and color are all attributes.
 * Each is turned into text by its own converter: UnitValueConverter, ColumnRuleStyleConverter and
 * ColorConverter. No child elements or text are added beyond what the base AbstractSerializer
 * writes. A nested Factory returns a new instance on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnRule;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnRuleStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ColumnRuleSerializer extends AbstractSerializer<ColumnRule>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<ColumnRule>
	{
		@Override
		public ColumnRuleSerializer createSerializer()
		{
			return new ColumnRuleSerializer();
		}
	}

	public ColumnRuleSerializer()
	{
		super("ColumnRule");
	}
	
	@Override
	protected void serializeAttributes(ColumnRule value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
	
		// Width uses the single-unit UnitValueConverter, unlike the dual-unit converter that
		// ColumnDefinition uses for its width and gap.
		serializeAttribute("width", new UnitValueConverter(), value.getWidth(), output);
		serializeAttribute("style", new ColumnRuleStyleConverter(), value.getStyle(), output);
		serializeAttribute("color", new ColorConverter(), value.getColor(), output);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
