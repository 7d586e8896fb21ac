/*
 * Reads a MarkerPageRef element under a SpanItemParent. It adds a page position and a page scope
 * to the common marker reference attributes. Like the other marker reference deserializers, it
 * installs a format delegate.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberPositionConverter;
import de.dorrevia.mtext.tonic.dom.marker.PageNumberScopeConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class MarkerPageRefDeserializer extends AbstractMarkerRefDeserializer<MarkerPageRef, MarkerPageRef.Builder>
{
	// ----------- static inner classes

	public static class Factory implements DeserializerFactory<MarkerPageRef>
	{
		@Override
		public MarkerPageRefDeserializer createDeserializer()
		{
			return new MarkerPageRefDeserializer();
		}
	}

	// ----------- constructors

	public MarkerPageRefDeserializer()
	{
		super("MarkerPageRef");
		// With this delegate in place, format children can be read as the class chosen for the
		// data type, provided the builder is a FormatAwareBuilder.
		mDelegate = new FormatDeserializerDelegate();
	}

	// ----------- protected methods

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
		// Both attributes are converted from text by their own converters, after the common
		// attributes. pageScope uses the same PageNumberScopeConverter that the scoped span item
		// serializer uses for its scope attribute.
		mBuilder.setPagePosition(new PageNumberPositionConverter().deconvert(input.getAttributeValue("pagePosition")));
		mBuilder.setPageScope(new PageNumberScopeConverter().deconvert(input.getAttributeValue("pageScope")));
	}

	protected MarkerPageRef.Builder createBuilder(Object parent)
	{
		return MarkerPageRef.builder((SpanItemParent) parent);
	}

	protected Class<?> getParentObjectClass()
	{
		return SpanItemParent.class;
	}

	@Override
	protected boolean checkParentObject(Object parent)
	{
		return parent instanceof SpanItemParent;
	}
}
