/*
 * Writes a Shortcuts container in the ui namespace. The parent container serializer writes its
 * part first. Then each child from getChildren is serialized in iteration order, which is the
 * order ShortcutsDeserializer rebuilds as its Children list.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.Shortcuts;

public class ShortcutsSerializer extends UIElementContainerSerializer<Shortcuts> {
	public static class Factory implements SerializerFactory<Shortcuts> {
		@Override
		public ShortcutsSerializer createSerializer() {
			return new ShortcutsSerializer();
		}
	}
	
	public ShortcutsSerializer() {
		super("Shortcuts");
	}
	
	@Override
	protected void serializeElements(Shortcuts value, Output output, SerializerContext context)
			throws SerializationException {
		super.serializeElements(value, output, context);
		// Children are written after the inherited elements, as nested elements per child.
		serializeChildrenIterable(value.getChildren(), output, context);
	}
	
	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:ui";
	}	
}
