/*
 * Reads a marker element into a ForEachMarker: the scope attribute through
 * ForEachMarkerScopeConverter and the element text as the name reference. It uses the element name
 * ForEach, the same as ForEachDeserializer and ForEachMarkerSerializer. Which of the two
 * deserializers handles a given ForEach element is therefore settled outside this class.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ForEachMarker;
import de.dorrevia.mtext.tonic.dom.part.ForEachMarkerScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ForEachMarkerDeserializer extends AbstractBuilderDeserializer<ForEachMarker, ForEachMarker.Builder>
{

	public static class Factory implements DeserializerFactory<ForEachMarker>
	{
		@Override
		public ForEachMarkerDeserializer createDeserializer()
		{
			return new ForEachMarkerDeserializer();
		}
	}

	public ForEachMarkerDeserializer()
	{
		super("ForEach");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
		// The converter turns the attribute string back into the scope value that
		// ForEachMarkerSerializer wrote with the same converter.
		mBuilder.setScope(new ForEachMarkerScopeConverter().deconvert(input.getAttributeValue("scope")));
	}

	@Override
	protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeElementText(input, context);
		// The whole element text becomes the name reference; the serializer writes that text from
		// getNameRef by way of the context.
		mBuilder.setNameRef(input.getElementText());
	}

	@Override
	protected ForEachMarker.Builder createBuilder(Object parent)
	{
		return ForEachMarker.builder();
	}

	protected Class<?> getParentObjectClass()
	{
		return null;
	}

	protected boolean checkParentObject(Object parent)
	{
		return true;
	}
}
