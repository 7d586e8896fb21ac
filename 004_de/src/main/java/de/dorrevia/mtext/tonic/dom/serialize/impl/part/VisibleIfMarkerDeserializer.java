/*
 * Reads a "VisibleIfMarker" element into a VisibleIfMarker through its builder. The name,
 * occurrence and scope attributes are read in deserializeAttributes, the last two turned into
 * typed values by their converters. A deserialized Script reaches the builder through an adopted
 * processor instead of a named child element. Unlike the part deserializers, it places no demand
 * on the parent: the builder ignores it and any parent passes the check.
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

public class VisibleIfMarkerDeserializer extends AbstractBuilderDeserializer<VisibleIfMarker, VisibleIfMarker.Builder>
{
	public static class Factory implements AbstractDeserializer.DeserializerFactory<VisibleIfMarker>
	{
		public VisibleIfMarkerDeserializer createDeserializer()
		{
			return new VisibleIfMarkerDeserializer();
		}
	}
	
	public VisibleIfMarkerDeserializer()
	{
		super("VisibleIfMarker");
	}

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		// Base attributes are read first; the three attribute names used here match those
		// VisibleIfMarkerSerializer writes.
		super.deserializeAttributes(input, context);
		mBuilder.setNameRef(input.getAttributeValue("name"));
		mBuilder.setOccurrence(new MarkerOccurrenceConverter().deconvert(input.getAttributeValue("occurrence")));
		mBuilder.setScope(new ForEachMarkerScopeConverter().deconvert(input.getAttributeValue("scope")));
	}

	@Override
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();
		// Script is not registered under an element name; it arrives as an adopted object and is
		// stored with setScriptObject.
		registerAdoptedProcessor(new AdoptedProcessor<Script>(Script.class) {
			public void processDeserializedAdopted(Script adopted) throws SerializationException
			{
				mBuilder.setScriptObject(adopted);
			}
		});
	}

	@Override
	protected VisibleIfMarker.Builder createBuilder(Object parent)
	{
		return VisibleIfMarker.builder();
	}

	protected Class<?> getParentObjectClass()
	{
		// Returning null names no required parent class, and with checkParentObject always
		// returning true every parent, null included, is accepted, which fits createBuilder
		// ignoring its argument.
		return null;
	}

	protected boolean checkParentObject(Object parent)
	{
		return true;
	}
}
