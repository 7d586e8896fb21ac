/*
 * Reads a MarkerRef element under a SpanItemParent. It adds a data type to the common marker
 * reference attributes and installs a format delegate.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.data.serialize.impl.DataTypeConverter;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class MarkerRefDeserializer extends AbstractMarkerRefDeserializer<MarkerRef, MarkerRef.Builder>
{
	// ----------- static inner classes

	public static class Factory implements DeserializerFactory<MarkerRef>
	{
		@Override
		public MarkerRefDeserializer createDeserializer()
		{
			return new MarkerRefDeserializer();
		}
	}

	// ----------- constructors

	public MarkerRefDeserializer()
	{
		super("MarkerRef");
		// With a delegate set, a format-aware builder gets InputFormat and OutputFormat processors
		// keyed on the data type.
		mDelegate = new FormatDeserializerDelegate();
	}

	// ----------- protected methods

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
		// The delegate reads an attribute with the same dataType name, so when both see the same
		// input, this value and the chosen format class come from one attribute. The value is
		// converted by DataTypeConverter before it reaches the builder.
		mBuilder.setDataType(new DataTypeConverter().deconvert(input.getAttributeValue("dataType")));
	}

	protected MarkerRef.Builder createBuilder(Object parent)
	{
		return MarkerRef.builder((SpanItemParent) parent);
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
