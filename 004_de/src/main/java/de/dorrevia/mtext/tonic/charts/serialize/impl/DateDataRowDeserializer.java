/*
 * Rebuilds a DateDataRow from its element. A "Format" child sets a single property, and each
 * "Date" child is parsed by DateConverter and appended to the "Dates" list. Those properties,
 * together with "Name" and the "Labels" filled by the base classes, are passed to the DateDataRow
 * constructor in createDeserializedObject.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.DateDataRow;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.serialize.impl.DateConverter;
import de.dorrevia.mtext.tonic.serialize.ConverterDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.Date;
import java.util.List;

public class DateDataRowDeserializer extends AbstractStaticDataRowDeserializer<DateDataRow> {

	public static class Factory implements DeserializerFactory<DateDataRow> {

		@Override
		public DateDataRowDeserializer createDeserializer() {
			return new DateDataRowDeserializer();
		}
	}

	public DateDataRowDeserializer() {
		super("DateDataRow");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<DateValueFormat>("Format", DateValueFormat.class) {

			@Override
			public void processDeserializedChild(DateValueFormat child) throws SerializationException {
				// setProp replaces the value, so if several Format elements appear the last one is
				// used.
				setProp("Format", child);
			}
		});

		registerChildElementProcessor(new ChildElementProcessor<Date>("Date", Date.class) {

			@Override
			public void processDeserializedChild(Date child) throws SerializationException {
				// addProp appends, so the dates keep the order of the Date elements in the input.
				addProp("Dates", child);
			}

			@Override
			public Deserializer<Date> createDeserializer(DeserializerContext context) throws SerializationException {
				// Each Date element's value is parsed by DateConverter, the same converter
				// DateDataRowSerializer uses to write it.
				return new ConverterDeserializer<>(new DateConverter());
			}
		});
	}

	@Override
	protected DateDataRow createDeserializedObject() {
		// The arguments come from the properties filled by the processors above and by the base
		// classes; the List casts are unchecked.
		return new DateDataRow((Localizable) getProp("Name"), (List<Date>) getProp("Dates"), (DateValueFormat) getProp("Format"), (List<String>) getProp("Labels"));
	}

}
