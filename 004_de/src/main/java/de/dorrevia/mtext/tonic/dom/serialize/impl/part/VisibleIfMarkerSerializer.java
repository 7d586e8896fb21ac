/*
 * Writes a VisibleIfMarker as a "VisibleIfMarker" element in the namespace returned below, as the
 * counterpart of VisibleIfMarkerDeserializer. Each of the three stages, attributes, element text
 * and child elements, first calls the base implementation. It then passes the marker's script
 * object to the matching adopted serialization method, so the script's content is written into the
 * marker element itself.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrenceConverter;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScopeConverter;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class VisibleIfMarkerSerializer extends AbstractSerializer<VisibleIfMarker>
{
	public static class Factory implements AbstractSerializer.SerializerFactory<VisibleIfMarker>
	{
		public VisibleIfMarkerSerializer createSerializer()
		{
			return new VisibleIfMarkerSerializer();
		}
	}
	
	public VisibleIfMarkerSerializer()
	{
		super("VisibleIfMarker");
	}

	@Override
	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}

	protected void serializeAttributes(VisibleIfMarker value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);
		serializeAttribute("name", value.getNameRef(), output);
		// The occurrence and scope values go through the same converter classes that the
		// deserializer uses to read them back, which keeps the written and read forms consistent.
		serializeAttribute("occurrence", new MarkerOccurrenceConverter(), value.getOccurrence(), output);
		serializeAttribute("scope", new ForEachMarkerScopeConverter(), value.getScope(), output);
		serializeAdoptedAttributes(value.getScriptObject(), output, context);
	}

	protected void serializeElementText(VisibleIfMarker value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElementText(value, output, context);
		// Text is written after the attributes and before the child elements, following the order
		// of the three overridden stages.
		serializeAdoptedElementText(value.getScriptObject(), output, context);
	}

	protected void serializeElements(VisibleIfMarker value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElements(value, output, context);
		serializeAdoptedElements(value.getScriptObject(), output, context);
	}
}
