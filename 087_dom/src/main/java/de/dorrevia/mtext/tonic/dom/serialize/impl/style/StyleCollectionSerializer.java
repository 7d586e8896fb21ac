/*
 * Writes a StyleCollection as the StyleCollection element in three steps: the base elements, then
 * a Constants element, then each child style. StyleCollectionDeserializer reads these back into
 * its Constants and Children keys.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class StyleCollectionSerializer extends AbstractSerializer<StyleCollection>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<StyleCollection>
	{
		@Override
		public StyleCollectionSerializer createSerializer()
		{
			return new StyleCollectionSerializer();
		}
	}

	public StyleCollectionSerializer()
	{
		super("StyleCollection");
	}

	@Override
	protected void serializeElements(StyleCollection value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElements(value, output, context);
		serializeElement("Constants", value.getConstants(), output, context);
		serializeChildrenIterable(value.getChildren(), output, context);
	}

	protected String getNamespace()
	{
		// This is the same namespace that TableFooterStyleSerializer returns for its elements.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
