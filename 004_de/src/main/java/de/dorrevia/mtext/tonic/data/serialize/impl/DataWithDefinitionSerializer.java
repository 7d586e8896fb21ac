/*
 * Writes a DataWithDefinition as an element with two named children, "Definition" and then "Data",
 * after the base class's elements. It uses the same dom namespace as the other serializers here.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataWithDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataWithDefinitionSerializer extends AbstractSerializer<DataWithDefinition> {
	
	public static class Factory implements SerializerFactory<DataWithDefinition> {
		@Override
		public DataWithDefinitionSerializer createSerializer() {
			return new DataWithDefinitionSerializer();
		}
	}
	
	public DataWithDefinitionSerializer() {
		super("DataWithDefinition");
	}

	/**
	 * The order of these calls is the order of the children in the output. The base call runs
	 * first, so inherited elements come before Definition.
	 */
	@Override
	protected void serializeElements(DataWithDefinition value, Output output, SerializerContext context)
		throws SerializationException {
		
		super.serializeElements(value, output, context);
		
		serializeElement("Definition", value.getDefinition(), output, context);
		
		serializeElement("Data", value.getData(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
