/*
 * Writes a LineSpacing as a "LineSpacing" element with two attributes. The spacing type goes
 * through LineSpacingTypeConverter and its amount through DualUnitValueConverter. There are no
 * child elements or text.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.DualUnitValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingTypeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class LineSpacingSerializer extends AbstractSerializer<LineSpacing>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<LineSpacing>
	{
		@Override
		public LineSpacingSerializer createSerializer()
		{
			return new LineSpacingSerializer();
		}
	}

	public LineSpacingSerializer()
	{
		super("LineSpacing");
	}
	
	@Override
	protected void serializeAttributes(LineSpacing value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
	
		// The type attribute is written before the value attribute. The value uses the dual-unit
		// converter, as column widths and gaps do, rather than the single-unit one used for
		// indents and line widths.
		serializeAttribute("type", new LineSpacingTypeConverter(), value.getType(), output);
		serializeAttribute("value", new DualUnitValueConverter(), value.getValue(), output);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
