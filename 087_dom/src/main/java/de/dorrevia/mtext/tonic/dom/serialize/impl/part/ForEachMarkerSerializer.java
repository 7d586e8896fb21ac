/*
 * Writes a ForEachMarker as a ForEach element in the dom namespace, with its scope as an attribute
 * and its name reference as the element text. That is the layout ForEachMarkerDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ForEachMarkerSerializer extends AbstractSerializer<ForEachMarker>
{
	public static class Factory implements SerializerFactory<ForEachMarker>
	{
		@Override
		public ForEachMarkerSerializer createSerializer()
		{
			return new ForEachMarkerSerializer();
		}
	}

	public ForEachMarkerSerializer()
	{
		super("ForEach");
	}

	@Override
	protected void serializeAttributes(ForEachMarker value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeAttributes(value, output, context);
		// Scope goes through ForEachMarkerScopeConverter so that the same converter's deconvert
		// can read it back.
		serializeAttribute("scope", new ForEachMarkerScopeConverter(), value.getScope(), output);
	}

	@Override
	protected void serializeElementText(ForEachMarker value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeElementText(value, output, context);

		// The name reference is passed to context.getSerializedText together with the marker
		// itself, and whatever string comes back is written as the element text.
		serializeText(context.getSerializedText(value, value.getNameRef()), output);
	}

	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
