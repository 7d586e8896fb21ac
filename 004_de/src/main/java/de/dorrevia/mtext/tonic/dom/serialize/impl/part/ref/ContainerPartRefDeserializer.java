/*
 * Reads a ContainerPartRef element back into a ContainerPartRef through its builder, for a parent
 * that is a ContainerElement. On top of the attributes and children that PartRefDeserializer
 * already handles, it adds processors for DataContent and Param children. Each processor applies
 * its deserialized child to the inherited mBuilder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part.ref;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.Param;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ContainerPartRefDeserializer extends PartRefDeserializer<ContainerPartRef, ContainerPartRef.Builder> {
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ContainerPartRef> {
		@Override
		public ContainerPartRefDeserializer createDeserializer() {
			return new ContainerPartRefDeserializer();
		}
	}
	
	public ContainerPartRefDeserializer() {
		super("ContainerPartRef");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		
		// DataContent goes to a setter, while each Param child goes to addParam, one call per
		// child in the order the processors receive them.
		registerChildElementProcessor(new ChildElementProcessor<Script>("DataContent", Script.class) {
			@Override
			public void processDeserializedChild(Script child) throws SerializationException {
				mBuilder.setDataContentScript(child);
			}
		});
		
		registerChildElementProcessor(new ChildElementProcessor<Param>("Param", Param.class) {
			@Override
			public void processDeserializedChild(Param child) throws SerializationException {
				mBuilder.addParam(child);
			}
		});
	}

	@Override
	protected ContainerPartRef.Builder createBuilder(Object parent) {
		// The cast matches the ContainerElement test in checkParentObject; a parent of any other
		// type would throw ClassCastException here.
		return ContainerPartRef.builder((ContainerElement) parent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return ContainerElement.class;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return parent instanceof ContainerElement;
	}
}
