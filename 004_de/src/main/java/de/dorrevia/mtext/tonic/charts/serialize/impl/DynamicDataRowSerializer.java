/*
 * Writes a DynamicDataRow as a DynamicDataRow element in the charts namespace. The superclass
 * writes the shared row content first, then this class adds the expression script and the value
 * format under the names DynamicDataRowDeserializer expects.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.DynamicDataRow;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DynamicDataRowSerializer extends AbstractDataRowSerializer<DynamicDataRow> {
	public static class Factory implements AbstractSerializer.SerializerFactory<DynamicDataRow> {
		public DynamicDataRowSerializer createSerializer() {
			return new DynamicDataRowSerializer();
		}
	}
	
	public DynamicDataRowSerializer() {
		super("DynamicDataRow");
	}

	protected void serializeElements(DynamicDataRow value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);
		serializeElement("Expression", value.getExpressionScript(), output, context);
		// No fixed element name is given here, so the deserializer recognises the format through
		// its type-named handlers instead of a Format element.
		serializeElement(null, value.getFormat(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:charts";
	}
}
