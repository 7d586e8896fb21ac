/*
 * Reads a DataContainer element whose parent must be a DataContainer.Host. The builder is created
 * from that host, and child handlers are registered for DataNode and DataNodeRef entries.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;

public class DataContainerDeserializer extends AbstractBuilderDeserializer<DataContainer,DataContainer.Builder> {
	public static class Factory implements DeserializerFactory<DataContainer>{
		@Override
		public DataContainerDeserializer createDeserializer() {
			return new DataContainerDeserializer();
		}
	}

	public DataContainerDeserializer() {
		super("DataContainer");
	}
	
	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		// These processors override no callback, unlike the ones in the node definition
		// deserializers.
		registerChildElementProcessor(new ChildElementProcessor<>("DataNode", DataNode.class));
		registerChildElementProcessor(new ChildElementProcessor<>("DataNodeRef", DataNodeRef.class));
	}

	/**
	 * The cast relies on the parent being a Host, which is the same condition checkParentObject
	 * tests.
	 */
	@Override
	protected DataContainer.Builder createBuilder(Object parent) {
		return DataContainer.builder((DataContainer.Host)parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return DataContainer.Host.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return parent instanceof DataContainer.Host;
	}

}
