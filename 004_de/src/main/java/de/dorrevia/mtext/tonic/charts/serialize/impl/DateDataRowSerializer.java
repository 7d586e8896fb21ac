package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.DateDataRow;
import de.dorrevia.mtext.tonic.data.serialize.impl.DateConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Writes a DateDataRow. After the inherited content it writes the Format element and then one
 * "Date" element per date, each converted by DateConverter. These are the element names
 * DateDataRowDeserializer reads back.
 */
public class DateDataRowSerializer extends AbstractStaticDataRowSerializer<DateDataRow> {

	public static class Factory implements SerializerFactory<DateDataRow> {

		@Override
		public DateDataRowSerializer createSerializer() {
			return new DateDataRowSerializer();
		}
	}

	public DateDataRowSerializer() {
		super("DateDataRow");
	}

	@Override
	protected void serializeElements(DateDataRow value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);

		// Format is written before the dates.
		serializeElement("Format", value.getFormat(), output, context);
		// Dates are written in the order getDates returns them.
		serializeChildrenIterable("Date", new DateConverter(), value.getDates(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:charts";
	}

}
