/*
 * Base serializer for operation data. Every subclass element gets an "inverted" attribute and the
 * child elements "Position" and "Instance". Each subclass passes its element name to the
 * constructor and calls these methods first, so the shared content comes before the subclass's own
 * attributes and elements.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.AbstractOperationData;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for all subclasses of {@link AbstractOperationData}.
 */
public abstract class AbstractOperationDataSerializer<T extends AbstractOperationData> extends AbstractSerializer<T> {

	protected AbstractOperationDataSerializer(String serializedClassName) {
		super(serializedClassName);
	}

	@Override
	protected void serializeAttributes(final T value, final Output output, final SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		// Written on every call, so a false value appears explicitly rather than being left out.
		serializeAttribute("inverted", new BooleanConverter(), value.isInverted(), output);

	}

	@Override
	protected void serializeElements(final T value, final Output output, final SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		// Position is written before Instance; subclass elements follow both.
		serializeElement("Position", value.getPosition(), output, context);
		serializeElement("Instance", value.getInstance(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
