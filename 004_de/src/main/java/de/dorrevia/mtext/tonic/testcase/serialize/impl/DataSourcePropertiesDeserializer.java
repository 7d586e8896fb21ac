/*
 * Rebuilds a DataSourceProperties object from a "DataSourceProperties" element. Each nested
 * "Property" child is deserialized as a DataSourceProperty and collected under the "Properties"
 * prop. The collected values are then passed to the DataSourceProperties constructor.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperties;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperty;

public class DataSourcePropertiesDeserializer extends AbstractPropDeserializer<DataSourceProperties> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<DataSourceProperties> {
		public DataSourcePropertiesDeserializer createDeserializer() {
			return new DataSourcePropertiesDeserializer();
		}
	}

	public DataSourcePropertiesDeserializer() {
		super("DataSourceProperties");
	}

	protected void initChildElementProcessors() {
		// The base class processors are registered before the "Property" processor is added.
		super.initChildElementProcessors();
		registerChildElementProcessor(new AbstractDeserializer.ChildElementProcessor<DataSourceProperty>(
				"Property", DataSourceProperty.class) {
			public void processDeserializedChild(DataSourceProperty value) throws SerializationException {
				// addProp is used here rather than setProp, so several Property children build up
				// the collection that createDeserializedObject reads.
				addProp("Properties", value);
			}
		});
	}

	@Override
	protected DataSourceProperties createDeserializedObject() {
		// The "Properties" prop is read back as an Iterable, so its key must match the string used
		// in the child processor above.
		return new DataSourceProperties((Iterable<DataSourceProperty>) getProp("Properties"));
	}
}
