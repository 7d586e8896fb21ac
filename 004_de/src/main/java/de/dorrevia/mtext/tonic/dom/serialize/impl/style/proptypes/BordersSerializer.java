/*
 * Writes a Borders value as a "Borders" element in the tonic dom namespace, with one child element
 * for each side. It does this by filling the element hook that the AbstractSerializer base class
 * provides. A nested Factory hands out a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class BordersSerializer extends AbstractSerializer<Borders>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<Borders>
	{
		@Override
		public BordersSerializer createSerializer()
		{
			return new BordersSerializer();
		}
	}

	public BordersSerializer()
	{
		super("Borders");
	}
	
	@Override
	protected void serializeElements(Borders value, Output output, SerializerContext context) throws SerializationException
	{
		// The base class writes its elements first, so anything it emits comes before the four
		// sides.
		super.serializeElements(value, output, context);
	
		// Sides are written in the fixed order Left, Top, Right, Bottom, each under its own
		// element name and passed the context.
		serializeElement("Left", value.getLeft(), output, context);
		serializeElement("Top", value.getTop(), output, context);
		serializeElement("Right", value.getRight(), output, context);
		serializeElement("Bottom", value.getBottom(), output, context);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
