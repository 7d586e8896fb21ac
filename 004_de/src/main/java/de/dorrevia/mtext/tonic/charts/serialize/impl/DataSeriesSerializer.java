/*
 * Writes a DataSeries as a "DataSeries" element in the charts namespace. The series name becomes a
 * multi-valued "name" attribute, and each of its data rows is written as a child element in the
 * order getData returns them.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataSeriesSerializer extends AbstractSerializer<DataSeries> {

	public static class Factory implements SerializerFactory<DataSeries> {

		@Override
		public DataSeriesSerializer createSerializer() {
			return new DataSeriesSerializer();
		}

	}

	public DataSeriesSerializer() {
		super("DataSeries");
	}

	@Override
	protected void serializeAttributes(DataSeries value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);

		// Uses the same LocalizableConverter as the other chart serializers, so the series name is
		// written in the same multi-valued form as chart and row names.
		serializeMultiAttribute("name", new LocalizableConverter(), value.getName(), output);
	}

	@Override
	protected void serializeElements(DataSeries value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);

		// The rows are written after the inherited elements, keeping the order of getData.
		serializeChildrenIterable(value.getData(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:charts";
	}

}
