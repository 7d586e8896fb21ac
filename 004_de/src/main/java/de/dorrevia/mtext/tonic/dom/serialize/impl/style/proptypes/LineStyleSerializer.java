/*
 * Writes a LineStyle as a "LineStyle" element with width, color and style attributes, each
 * converted by its own converter. The attribute set matches ColumnRuleSerializer, but the order
 * differs and the style uses LineTypeConverter instead of ColumnRuleStyleConverter.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineTypeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class LineStyleSerializer extends AbstractSerializer<LineStyle>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<LineStyle>
	{
		@Override
		public LineStyleSerializer createSerializer()
		{
			return new LineStyleSerializer();
		}
	}

	public LineStyleSerializer()
	{
		super("LineStyle");
	}
	
	@Override
	protected void serializeAttributes(LineStyle value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
	
		// Width is written with the single-unit UnitValueConverter and comes first, followed by
		// color, then style.
		serializeAttribute("width", new UnitValueConverter(), value.getWidth(), output);
		serializeAttribute("color", new ColorConverter(), value.getColor(), output);
		serializeAttribute("style", new LineTypeConverter(), value.getStyle(), output);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
