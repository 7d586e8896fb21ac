/*
 * Writes a NumberDataRow in the charts namespace. The superclass content comes first, then a
 * Format element, then one child element per number. NumberDataRowDeserializer reads these back
 * through its Format, Double, Float, Integer and Long handlers.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.NumberDataRow;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class NumberDataRowSerializer extends AbstractStaticDataRowSerializer<NumberDataRow> {
	public static class Factory implements AbstractSerializer.SerializerFactory<NumberDataRow> {
		public NumberDataRowSerializer createSerializer() {
			return new NumberDataRowSerializer();
		}
	}
	
	public NumberDataRowSerializer() {
		super("NumberDataRow");
	}

	protected void serializeElements(NumberDataRow value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);
		serializeElement("Format", value.getFormat(), output, context);
		// Each number becomes its own child element with no wrapping list element, so the reader
		// collects them one at a time.
		serializeChildrenIterable(value.getNumbers(), output, context);
	}
	
	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:charts";
	}
}
