/*
 * Reads a Marker element into a Marker under a span item parent. Attribute reading sets the name
 * and the rendered flag on the inherited builder after the base attributes. Child processors cover
 * fourteen element names, from Data and Text to the inline form items and marker references. The
 * parent methods require a SpanItemParent. Marker is itself one of the accepted children, so a
 * marker's content can include further markers.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerNumberingRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerPageRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.marker.PageCount;
import de.dorrevia.mtext.tonic.dom.marker.PageNumber;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class MarkerDeserializer extends AbstractBuilderDeserializer<Marker, Marker.Builder>
{
	// ----------- static inner classes

	public static class Factory implements DeserializerFactory<Marker>
	{
		@Override
		public MarkerDeserializer createDeserializer()
		{
			// Each call returns a new instance, so the builder and processors of one
			// MarkerDeserializer are not shared with another.
			return new MarkerDeserializer();
		}
	}

	// ----------- constructors

	public MarkerDeserializer()
	{
		super("Marker");
	}

	// ----------- protected methods

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);

		// The name attribute is passed through unconverted. The rendered attribute is converted
		// from text by BooleanConverter before it reaches the builder.
		mBuilder.setName(input.getAttributeValue("name"));
		mBuilder.setRendered(new BooleanConverter().deconvert(input.getAttributeValue("rendered")));
	}

	@Override
	protected void initChildElementProcessors()
	{
		// Inherited processors stay registered, and the fourteen names below are added to them.
		super.initChildElementProcessors();

		// @formatter:off
		registerChildElementProcessor(new ChildElementProcessor<>("Data", Data.class));
		registerChildElementProcessor(new ChildElementProcessor<>("InlineField", InlineField.class));
		registerChildElementProcessor(new ChildElementProcessor<>("InlineImage", InlineImage.class));
		registerChildElementProcessor(new ChildElementProcessor<>("InlinePushButton", InlinePushButton.class));
		registerChildElementProcessor(new ChildElementProcessor<>("InlineRadioButton", InlineRadioButton.class));
		registerChildElementProcessor(new ChildElementProcessor<>("InlineSignature", InlineSignature.class));
		// Registering Marker as a child of Marker lets one marker contain another. The name
		// matches the one this class passes to its own constructor.
		registerChildElementProcessor(new ChildElementProcessor<>("Marker", Marker.class));
		registerChildElementProcessor(new ChildElementProcessor<>("MarkerNumberingRef", MarkerNumberingRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("MarkerPageRef", MarkerPageRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("MarkerRef", MarkerRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("NoteRef", NoteRef.class));
		registerChildElementProcessor(new ChildElementProcessor<>("PageCount", PageCount.class));
		registerChildElementProcessor(new ChildElementProcessor<>("PageNumber", PageNumber.class));
		registerChildElementProcessor(new ChildElementProcessor<>("Text", Text.class));
		// @formatter:on
	}

	protected Marker.Builder createBuilder(Object parent)
	{
		// The cast to SpanItemParent matches getParentObjectClass and checkParentObject, so all
		// three must change together.
		return Marker.builder((SpanItemParent) parent);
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
