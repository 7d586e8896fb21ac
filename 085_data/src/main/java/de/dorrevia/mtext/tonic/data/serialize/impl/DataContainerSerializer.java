/*
 * Writes a DataContainer as one element. Its data items are handed as an iterable to
 * serializeChildrenIterable, after any elements the base class writes.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataContainerSerializer extends AbstractSerializer<DataContainer> {
	public static class Factory implements SerializerFactory<DataContainer>{
		@Override
		public DataContainerSerializer createSerializer() {
			return new DataContainerSerializer();
		}
	}
	
	public DataContainerSerializer() {
		super("DataContainer");
	}

	@Override
	protected void serializeElements(DataContainer value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);
		serializeChildrenIterable(value.getData(), output, context);
	}

	/**
	 * Namespace URN shared with the other serializers in this package.
	 */
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
