/*
 * Writes a VisibleIfMarker as a "VisibleIfMarker" element in the dom namespace. The name reference
 * is written directly, while occurrence and scope pass through their converters. The attached
 * Script object is adopted: its attributes, text and child elements are emitted into this same
 * element at the matching serialization stage. VisibleIfMarkerDeserializer reads the same
 * attribute names and adopted Script back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrenceConverter;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScopeConverter;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class VisibleIfMarkerSerializer extends AbstractSerializer<VisibleIfMarker> {

	public static class Factory implements SerializerFactory<VisibleIfMarker> {

		@Override
		public VisibleIfMarkerSerializer createSerializer() {
			return new VisibleIfMarkerSerializer();
		}
	}

	public VisibleIfMarkerSerializer() {
		super("VisibleIfMarker");
	}

	protected void serializeAttributes(VisibleIfMarker value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		serializeAttribute("name", value.getNameRef(), output);
		// The deserializer uses the same converter classes to turn attribute strings back into
		// occurrence and scope, which keeps both directions consistent.
		serializeAttribute("occurrence", new MarkerOccurrenceConverter(), value.getOccurrence(), output);
		serializeAttribute("scope", new ForEachMarkerScopeConverter(), value.getScope(), output);
		serializeAdoptedAttributes(value.getScriptObject(), output, context);
	}

	protected void serializeElementText(VisibleIfMarker value, Output output, SerializerContext context) throws SerializationException {
		// As in the other two stages, super runs before the adopted script's contribution.
		super.serializeElementText(value, output, context);
		serializeAdoptedElementText(value.getScriptObject(), output, context);
	}

	protected void serializeElements(VisibleIfMarker value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		serializeAdoptedElements(value.getScriptObject(), output, context);
	}

	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
