/*
 * Writes an ElementInsert as an "ElementInsert" element. Its attributes are the inherited
 * "inverted" followed by "childIndex". Its child elements are the inherited Position and Instance,
 * followed by the inserted value.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ElementInsert;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ElementInsertSerializer extends AbstractOperationDataSerializer<ElementInsert> {
	
	public static class Factory implements AbstractSerializer.SerializerFactory<ElementInsert> {

		public ElementInsertSerializer createSerializer() {
			return new ElementInsertSerializer();
		}
	}
	
	public ElementInsertSerializer() {
		super("ElementInsert");
	}
	
	@Override
	protected void serializeAttributes(final ElementInsert object, final Output output, final SerializerContext context) throws SerializationException {
		super.serializeAttributes(object, output, context);
		// childIndex is always written, converted to text by IntegerConverter, and comes after the
		// inherited inverted attribute.
		serializeAttribute("childIndex", new IntegerConverter(), object.getChildIndex(), output);
	}
	
	@Override
	protected void serializeElements(final ElementInsert object, final Output output, final SerializerContext context) throws SerializationException {
		super.serializeElements(object, output, context);
		// The inserted value is passed with a null element name, unlike the named Position and
		// Instance elements written before it.
		serializeElement(null, object.getValue(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
