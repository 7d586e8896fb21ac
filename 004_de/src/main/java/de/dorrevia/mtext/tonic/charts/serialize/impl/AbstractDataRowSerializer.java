/*
 * Base serializer for every data row type. It writes the inherited attributes, then the row's
 * localizable name as the multi-valued "name" attribute in the charts namespace, leaving
 * row-specific elements to subclasses.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.AbstractDataRow;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public abstract class AbstractDataRowSerializer<T extends AbstractDataRow> extends AbstractSerializer<T> {

	protected AbstractDataRowSerializer(String serializedClassName) {
		super(serializedClassName);
	}

	@Override
	protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);

		// Runs after the superclass call, so the inherited attributes are written before "name".
		serializeMultiAttribute("name", new LocalizableConverter(), value.getName(), output);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:charts";
	}

}
