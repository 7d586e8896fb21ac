/*
 * Writes an Indents value as an "Indents" element with top, right, bottom and left attributes,
 * each converted by UnitValueConverter. It adds no child elements or text, and a nested Factory
 * supplies a new instance on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class IndentsSerializer extends AbstractSerializer<Indents>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<Indents>
	{
		@Override
		public IndentsSerializer createSerializer()
		{
			return new IndentsSerializer();
		}
	}

	public IndentsSerializer()
	{
		super("Indents");
	}
	
	@Override
	protected void serializeAttributes(Indents value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
	
		// Attributes follow the order top, right, bottom, left. This differs from the Left, Top,
		// Right, Bottom order in which BordersSerializer writes its side elements.
		serializeAttribute("top", new UnitValueConverter(), value.getTop(), output);
		serializeAttribute("right", new UnitValueConverter(), value.getRight(), output);
		serializeAttribute("bottom", new UnitValueConverter(), value.getBottom(), output);
		serializeAttribute("left", new UnitValueConverter(), value.getLeft(), output);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
