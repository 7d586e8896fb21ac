/*
 * Rebuilds a Chart from a "Chart" element through Chart.Builder. The width, height, chartType,
 * name and language attributes are each read through a converter, a "Style" child sets the style,
 * and every "DataSeries" child is added to the builder. The builder is created from the parent
 * object, which must be an Image. The attribute and element names match the ones ChartSerializer
 * writes.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.charts.DataSeries;
import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.data.serialize.impl.LanguageConverter;
import de.dorrevia.mtext.tonic.data.serialize.impl.LocalizableConverter;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.serialize.impl.ContentElementDeserializer;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValueConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ChartDeserializer extends ContentElementDeserializer<Chart, Chart.Builder> {

	/**
	 * Registered for Chart.class in DeserializerRegistrar. Each call creates a new deserializer,
	 * so builder state is never shared between charts.
	 */
	public static class Factory implements DeserializerFactory<Chart> {

		@Override
		public ChartDeserializer createDeserializer() {
			return new ChartDeserializer();
		}
	}

	public ChartDeserializer() {
		super("Chart");
	}

	@Override
	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);

		// Each attribute name must equal the one ChartSerializer writes, or the value is not found
		// on reading.
		mBuilder.setWidth(new UnitValueConverter().deconvert(input.getAttributeValue("width")));
		mBuilder.setHeight(new UnitValueConverter().deconvert(input.getAttributeValue("height")));
		mBuilder.setChartType(new ChartTypeConverter().deconvert(input.getAttributeValue("chartType")));
		// The name is read from the input as a multi-valued attribute, matching
		// serializeMultiAttribute on the writing side.
		mBuilder.setName(new LocalizableConverter().deconvert("name", input));
		mBuilder.setLanguage(new LanguageConverter().deconvert(input.getAttributeValue("language")));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<ChartStyle>("Style", ChartStyle.class) {
			@Override
			public void processDeserializedChild(ChartStyle child) throws SerializationException {
				// Each Style element replaces the style set so far, so when several appear the
				// last one wins.
				mBuilder.setStyle(child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<DataSeries>("DataSeries", DataSeries.class) {
			@Override
			public void processDeserializedChild(DataSeries child) throws SerializationException {
				// Called once for each DataSeries element, so the series are added in document
				// order.
				mBuilder.addDataSerie(child);
			}
		});

	}

	@Override
	protected Chart.Builder createBuilder(Object parent) {
		// The cast throws ClassCastException for a parent that is not an Image; checkParentObject
		// tests that same type.
		return Chart.builder((Image) parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return Image.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return parent instanceof Image;
	}

}
