/*
 * Rebuilds a NumberDataRow. Handlers registered in initChildElementProcessors store the Format
 * child and collect each numeric child under a Numbers property. createDeserializedObject then
 * builds the row from these and from the Name and Labels properties, which this class does not set
 * itself. Unlike DynamicDataRowDeserializer, the format here is a fixed Format element limited to
 * NumberValueFormat.
 */
package de.dorrevia.mtext.tonic.charts.serialize.impl;

import de.dorrevia.mtext.tonic.charts.NumberDataRow;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.List;

public class NumberDataRowDeserializer extends AbstractStaticDataRowDeserializer<NumberDataRow> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<NumberDataRow> {
		public NumberDataRowDeserializer createDeserializer() {
			return new NumberDataRowDeserializer();
		}
	}
	
	public NumberDataRowDeserializer() {
		super("NumberDataRow");
	}

	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<NumberValueFormat>("Format", NumberValueFormat.class) {
			public void processDeserializedChild(NumberValueFormat child) throws SerializationException {
				setProp("Format", child);				
			}
		});
		// Double, Float, Integer and Long children all go to the same Numbers property through
		// addProp, so one row can mix numeric types in its single list of Number.
		registerChildElementProcessor(new ChildElementProcessor<Double>("Double", Double.class) {
			public void processDeserializedChild(Double child) throws SerializationException {
				addProp("Numbers", child);				
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Float>("Float", Float.class) {
			public void processDeserializedChild(Float child) throws SerializationException {
				addProp("Numbers", child);				
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Integer>("Integer", Integer.class) {
			public void processDeserializedChild(Integer child) throws SerializationException {
				addProp("Numbers", child);				
			}
		});
		registerChildElementProcessor(new ChildElementProcessor<Long>("Long", Long.class) {
			public void processDeserializedChild(Long child) throws SerializationException {
				addProp("Numbers", child);				
			}
		});
	}
	
	protected NumberDataRow createDeserializedObject() {
		// The casts to List<Number> and List<String> cannot check element types at run time. A
		// wrongly typed entry would only fail later, when the row's values are read.
		return new NumberDataRow((Localizable) getProp("Name"), (List<Number>) getProp("Numbers"),
			(NumberValueFormat) getProp("Format"),
			(List<String>) getProp("Labels"));
		
	}
}
