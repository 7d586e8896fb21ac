/*
 * Writes a Chart as a "Chart" element in the charts namespace. After the inherited content it
 * writes the width, height, chartType, name and language attributes through converters, then the
 * Style element, then one child element per data series. This is the same layout ChartDeserializer
 * reads.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.data.serialize.impl.LanguageConverter;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementSerializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ChartSerializer extends ContentElementSerializer<Chart> {

	/**
	 * Registered for Chart.class in SerializerRegistrar, and returns a new serializer on each
	 * call.
	 */
	public static class Factory implements SerializerFactory<Chart> {

		@Override
		public ChartSerializer createSerializer() {
			return new ChartSerializer();
		}

	}

	public ChartSerializer() {
		super("Chart");
	}

	@Override
	protected void serializeAttributes(Chart value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);

		// These attribute names and converters must stay in step with
		// ChartDeserializer.deserializeAttributes so that a written chart reads back the same.
		serializeAttribute("width", new UnitValueConverter(), value.getWidth(), output);
		serializeAttribute("height", new UnitValueConverter(), value.getHeight(), output);
		serializeAttribute("chartType", new ChartTypeConverter(), value.getChartType(), output);
		serializeMultiAttribute("name", new LocalizableConverter(), value.getName(), output);
		serializeAttribute("language", new LanguageConverter(), value.getLanguage(), output);
	}

	@Override
	protected void serializeElements(Chart value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);

		// The style is written before the data series, and the series are written in the order
		// getDataSeries returns them.
		serializeElement("Style", value.getStyle(), output, context);
		serializeChildrenIterable(value.getDataSeries(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:charts";
	}

}
