/*
 * Reads a DataContainer element whose parent must be a DataContainer.Host, and creates a builder
 * bound to that host. DataNode and DataNodeRef children are registered with plain processors, so
 * whatever happens to them is decided by the base class.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.DataContainer;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;

public class DataContainerDeserializer extends AbstractBuilderDeserializer<DataContainer, DataContainer.Builder> {

	public static class Factory implements DeserializerFactory<DataContainer> {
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
		// No processDeserializedChild override is given, so these children are handled by the base
		// processor's behavior.
		registerChildElementProcessor(new ChildElementProcessor<>("DataNode", DataNode.class));
		registerChildElementProcessor(new ChildElementProcessor<>("DataNodeRef", DataNodeRef.class));
	}
	
	@Override
	protected DataContainer.Builder createBuilder(Object parent) {
		// The cast matches the type that checkParentObject accepts; any other parent would cause a
		// ClassCastException here.
		return DataContainer.builder((DataContainer.Host) parent);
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
