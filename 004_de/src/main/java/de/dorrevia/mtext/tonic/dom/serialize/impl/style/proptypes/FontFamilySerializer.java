/*
 * Writes a FontFamily as a "FontFamily" element whose family name is the element's text content
 * rather than an attribute. The name first passes through the serializer context together with the
 * owning value.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class FontFamilySerializer extends AbstractSerializer<FontFamily>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<FontFamily>
	{
		@Override
		public FontFamilySerializer createSerializer()
		{
			return new FontFamilySerializer();
		}
	}

	public FontFamilySerializer()
	{
		super("FontFamily");
	}
	
	@Override
	protected void serializeElementText(FontFamily value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElementText(value, output, context);
	
		// The context receives both the FontFamily and its raw family string and returns the text
		// that serializeText actually emits. Any context-level rewriting of the name therefore
		// happens here.
		serializeText(context.getSerializedText(value, value.getFamily()), output);
	}
	
	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
