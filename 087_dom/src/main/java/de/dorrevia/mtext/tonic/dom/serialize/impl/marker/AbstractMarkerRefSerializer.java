/*
 * Writes the marker reference fields shared by every subclass. Five attributes are written through
 * converters or as plain strings, followed by the Placeholder, OutputFormat and Script child
 * elements in that order. Subclasses set the element name; the namespace is fixed here.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrenceConverter;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperationConverter;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractMarkerRefSerializer<T extends AbstractMarkerRef> extends AbstractSerializer<T>
{
	protected AbstractMarkerRefSerializer(String serializedClassName)
	{
		super(serializedClassName);
	}

	@Override
	protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException
	{
		// The base class attributes are written before the marker-specific ones.
		super.serializeAttributes(value, output, context);

		serializeAttribute("occurrence", new MarkerOccurrenceConverter(), value.getOccurrence(), output);
		serializeAttribute("scope", new MarkerScopeConverter(), value.getSerializedScope(), output);
		serializeAttribute("operation", new MarkerOperationConverter(), value.getOperation(), output);
		serializeAttribute("name", value.getName(), output);
		// The raw Converter cast turns off the generic type check for this call, so the compiler
		// does not match BooleanConverter's type parameter against the getter's return type.
		serializeAttribute("produceHyperlink", (Converter) new BooleanConverter(), value.getProduceHyperlink(), output);
	}

	@Override
	protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElements(value, output, context);

		serializeElement("Placeholder", value.getPlaceholder(), output, context);
		serializeElement("OutputFormat", value.getOutputFormat(), output, context);
		serializeElement("Script", value.getScriptObject(), output, context);
	}

	protected String getNamespace()
	{
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
