/*
 * Rebuilds a VisibleIfMarker from a "VisibleIfMarker" element. The attributes supply the marker's
 * name reference and, through converters, its occurrence and scope. An embedded Script, read as an
 * adopted object, becomes the marker's script. The builder takes no parent and every parent object
 * is accepted, so the marker can be read under whatever element contains it.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrenceConverter;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScopeConverter;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class VisibleIfMarkerDeserializer extends AbstractBuilderDeserializer<VisibleIfMarker, VisibleIfMarker.Builder> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<VisibleIfMarker> {

		@Override
		public VisibleIfMarkerDeserializer createDeserializer() {
			return new VisibleIfMarkerDeserializer();
		}
	}

	public VisibleIfMarkerDeserializer() {
		super("VisibleIfMarker");
	}

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		// The attribute names name, occurrence and scope match the ones VisibleIfMarkerSerializer
		// writes for the same fields.
		mBuilder.setNameRef(input.getAttributeValue("name"));
		mBuilder.setOccurrence(new MarkerOccurrenceConverter().deconvert(input.getAttributeValue("occurrence")));
		mBuilder.setScope(new ForEachMarkerScopeConverter().deconvert(input.getAttributeValue("scope")));
	}

	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		// Script content inside this element is deserialized as a Script and stored on the builder
		// through setScriptObject.
		registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
			public void processDeserializedAdopted(Script adopted) throws SerializationException {
				mBuilder.setScriptObject(adopted);
			}
		});
	}

	protected VisibleIfMarker.Builder createBuilder(Object parent) {
		return VisibleIfMarker.builder();
	}

	protected Class<?> getParentObjectClass() {
		// No parent class is declared, and checkParentObject below returns true for every parent,
		// including null.
		return null;
	}

	protected boolean checkParentObject(Object parent) {
		return true;
	}
}
