/*
 * Writes the fields shared by subclasses of AbstractMarkerRef: five attributes and three child
 * elements. Each group is written after whatever the base serializer writes for the same step.
 * Subclasses pass their element name to the constructor, and all of them report the dom namespace
 * from getNamespace.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.marker;

import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOccurrenceConverter;
import de.dorrevia.mtext.tonic.dom.marker.MarkerOperationConverter;
import de.dorrevia.mtext.tonic.dom.marker.MarkerScopeConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractMarkerRefSerializer<T extends AbstractMarkerRef> extends AbstractSerializer<T>
{
	// ----------- constructors

	protected AbstractMarkerRefSerializer(String serializedClassName)
	{
		super(serializedClassName);
	}

	// ----------- protected methods

	protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeAttributes(value, output, context);

		// Occurrence, scope and operation each use their own converter to turn the value into
		// attribute text. The scope written comes from getSerializedScope, so the output holds
		// whatever that method returns.
		serializeAttribute("occurrence", new MarkerOccurrenceConverter(), value.getOccurrence(), output);
		serializeAttribute("scope", new MarkerScopeConverter(), value.getSerializedScope(), output);
		serializeAttribute("operation", new MarkerOperationConverter(), value.getOperation(), output);
		// The name is written with no converter, while produceHyperlink goes through
		// BooleanConverter.
		serializeAttribute("name", value.getName(), output);
		serializeAttribute("produceHyperlink", new BooleanConverter(), value.getProduceHyperlink(), output);
	}

	@Override
	protected void serializeElements(T value, Output output, SerializerContext context) throws SerializationException
	{
		super.serializeElements(value, output, context);

		// Child elements are written in the fixed order Placeholder, OutputFormat, Script, after
		// the base class elements. The Script element takes its object from getScriptObject.
		serializeElement("Placeholder", value.getPlaceholder(), output, context);
		serializeElement("OutputFormat", value.getOutputFormat(), output, context);
		serializeElement("Script", value.getScriptObject(), output, context);
	}

	@Override
	protected String getNamespace()
	{
		// Namespace URN reported for the marker reference elements these subclasses serialize.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
