/*
 * Reads a MarkerNumberingRef element under a SpanItemParent. It adds no attributes of its own,
 * relying on AbstractMarkerRefDeserializer, and installs a format delegate.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;

public class MarkerNumberingRefDeserializer extends AbstractMarkerRefDeserializer<MarkerNumberingRef, MarkerNumberingRef.Builder>
{
	// ----------- static inner classes

	public static class Factory implements DeserializerFactory<MarkerNumberingRef>
	{
		@Override
		public MarkerNumberingRefDeserializer createDeserializer()
		{
			return new MarkerNumberingRefDeserializer();
		}
	}

	// ----------- constructors

	public MarkerNumberingRefDeserializer()
	{
		super("MarkerNumberingRef");

		// Set after the super constructor runs, this stores a FormatDeserializerDelegate in the
		// inherited mDelegate field. When the delegate's deserialize is called, it registers
		// InputFormat and OutputFormat processors if the builder is format-aware.
		mDelegate = new FormatDeserializerDelegate();
	}

	// ----------- protected methods

	protected MarkerNumberingRef.Builder createBuilder(Object parent)
	{
		return MarkerNumberingRef.builder((SpanItemParent) parent);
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
