/*
 * Holds the reading logic shared by marker reference elements. Attributes are decoded into the
 * builder held in mBuilder, and Placeholder and Script child elements are routed to that builder
 * through registered processors. Subclasses supply the element name and builder type. Both
 * overrides call super first, so the base class's attributes and processors are handled before the
 * marker-specific ones.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrenceConverter;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperationConverter;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public abstract class AbstractMarkerRefDeserializer<T extends AbstractMarkerRef, B extends AbstractMarkerRef.AbstractMarkerRefBuilder<T, B>> extends
		AbstractBuilderDeserializer<T, B>
{
	protected AbstractMarkerRefDeserializer(String serializedClassName)
	{
		super(serializedClassName);
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException
	{
		super.deserializeAttributes(input, context);
		// Each enum-like attribute is decoded from its raw attribute string with its own
		// converter; name is copied as read, with no conversion.
		mBuilder.setOccurrence(new MarkerOccurrenceConverter().deconvert(input.getAttributeValue("occurrence")));
		mBuilder.setSerializedScope(new MarkerScopeConverter().deconvert(input.getAttributeValue("scope")));
		mBuilder.setOperation(new MarkerOperationConverter().deconvert(input.getAttributeValue("operation")));
		mBuilder.setName(input.getAttributeValue("name"));
		mBuilder.setProduceHyperlink(new BooleanConverter().deconvert(input.getAttributeValue("produceHyperlink")));
	}

	@Override
	protected void initChildElementProcessors()
	{
		super.initChildElementProcessors();

		// These anonymous processors receive the child after it has been deserialized and store it
		// on the builder: a Placeholder child becomes the builder's placeholder string, and a
		// Script child becomes its script object.
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<String>("Placeholder",String.class)
		{
			@Override
			public void processDeserializedChild(String child) throws SerializationException
			{
				mBuilder.setPlaceholder(child);
			}
		});
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<Script>("Script", Script.class)
		{
			@Override
			public void processDeserializedChild(Script child) throws SerializationException
			{
				mBuilder.setScriptObject(child);
			}
		});
	}
}
