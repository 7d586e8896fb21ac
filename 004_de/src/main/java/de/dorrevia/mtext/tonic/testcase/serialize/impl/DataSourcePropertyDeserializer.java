/*
 * Reads one "Property" element: its name and value attributes are stored as props and then passed,
 * as plain strings, to a new DataSourceProperty. The element name given to super matches the child
 * name that DataSourcePropertiesDeserializer registers.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperty;

public class DataSourcePropertyDeserializer extends AbstractPropDeserializer<DataSourceProperty> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<DataSourceProperty> {
		public DataSourcePropertyDeserializer createDeserializer() {
			return new DataSourcePropertyDeserializer();
		}
	}

	public DataSourcePropertyDeserializer() {
		super("Property");
	}

	protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
		super.deserializeAttributes(input, context);
		// Attribute values are stored without a converter, which is why createDeserializedObject
		// casts them straight to String.
		setProp("Value", input.getAttributeValue("value"));
		setProp("Name", input.getAttributeValue("name"));
	}

	@Override
	protected DataSourceProperty createDeserializedObject() {
		return new DataSourceProperty((String) getProp("Name"), (String) getProp("Value"));
	}
}
