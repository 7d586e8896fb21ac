/*
 * Base serializer for UI modifications. After whatever the generic AbstractSerializer writes, it
 * adds the visibleIf condition and the name, both as raw strings with no converter, and it places
 * the element in the ui namespace.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.AbstractUIModification;

public abstract class AbstractUIModificationSerializer<T extends AbstractUIModification> extends AbstractSerializer<T> {

	protected AbstractUIModificationSerializer(String serializedClassName) {
		super(serializedClassName);
	}

	/**
	 * @see AbstractSerializer#serializeAttributes(Object, Output, SerializerContext)
	 */
	@Override
	protected void serializeAttributes(T value, Output output, SerializerContext context)
		throws SerializationException
	{
		super.serializeAttributes(value, output, context);

		// visibleIf is written before name, and both use the overload without a converter.
		serializeAttribute("visibleIf", value.getVisibleIf(), output);
		serializeAttribute("name", value.getName(), output);
	}

	/**
	 * @see AbstractSerializer#getNamespace()
	 */
	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}
}
