/*
 * Rebuilds a StringDataRow by storing the Format child and collecting each String child under a
 * Strings property. These are then passed, with the Name and Labels properties, to the
 * StringDataRow constructor. It follows NumberDataRowDeserializer, with TextValueFormat in place
 * of NumberValueFormat.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.StringDataRow;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class StringDataRowDeserializer extends AbstractStaticDataRowDeserializer<StringDataRow> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<StringDataRow> {
		public StringDataRowDeserializer createDeserializer() {
			return new StringDataRowDeserializer();
		}
	}
	
	public StringDataRowDeserializer() {
		super("StringDataRow");
	}

	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<TextValueFormat>("Format", TextValueFormat.class) {
			public void processDeserializedChild(TextValueFormat child) throws SerializationException {
				setProp("Format", child);				
			}
		});
		// Each String child is passed to addProp under the Strings key, which
		// createDeserializedObject reads back as an Iterable of strings.
		registerChildElementProcessor(new ChildElementProcessor<String>("String", String.class) {
			public void processDeserializedChild(String child) throws SerializationException {
				addProp("Strings", child);				
			}
		});
	}
	
	protected StringDataRow createDeserializedObject() {
		return new StringDataRow((Localizable) getProp("Name"), (Iterable<String>) getProp("Strings"),
			(TextValueFormat) getProp("Format"),
			(List<String>) getProp("Labels"));
		
	}
}
