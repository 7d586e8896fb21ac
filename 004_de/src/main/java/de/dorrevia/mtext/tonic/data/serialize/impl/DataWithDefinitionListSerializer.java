/*
 * Writes a DataWithDefinitionList as a "DataWithDefinitionList" element in the dom namespace. The
 * base class's elements come first, then one child for each entry of getList(), and each child is
 * written by whatever serializer the context supplies for it.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataWithDefinitionList;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class DataWithDefinitionListSerializer extends AbstractSerializer<DataWithDefinitionList> {
	
	public static class Factory implements SerializerFactory<DataWithDefinitionList> {
		@Override
		public DataWithDefinitionListSerializer createSerializer() {
			return new DataWithDefinitionListSerializer();
		}
	}
	
	public DataWithDefinitionListSerializer() {
		super("DataWithDefinitionList");
	}

	/**
	 * The list items go through serializeChildrenIterable without an element name.
	 * DataWithDefinitionSerializer instead names each of its children.
	 */
	@Override
	protected void serializeElements(DataWithDefinitionList value, Output output, SerializerContext context)
		throws SerializationException {
		
		super.serializeElements(value, output, context);
		
		serializeChildrenIterable(value.getList(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}

}
