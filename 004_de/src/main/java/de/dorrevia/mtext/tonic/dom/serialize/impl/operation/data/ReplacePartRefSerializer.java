/*
 * Writes a ReplacePartRef as a "ReplacePartRef" element. The attributes are the inherited
 * "inverted" and then "childIndex". The child elements are the inherited Position and Instance,
 * followed by the replacement part.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ReplacePartRef;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ReplacePartRefSerializer extends AbstractOperationDataSerializer<ReplacePartRef> {
	
	public static class Factory implements AbstractSerializer.SerializerFactory<ReplacePartRef> {

		public ReplacePartRefSerializer createSerializer() {
			return new ReplacePartRefSerializer();
		}
	}
	
	public ReplacePartRefSerializer() {
		super("ReplacePartRef");
	}
	
	@Override
	protected void serializeAttributes(final ReplacePartRef object, final Output output, final SerializerContext context) throws SerializationException {
		super.serializeAttributes(object, output, context);
		// Always written, converted to text by IntegerConverter, after the inherited inverted
		// attribute.
		serializeAttribute("childIndex", new IntegerConverter(), object.getChildIndex(), output);
	}
	
	@Override
	protected void serializeElements(final ReplacePartRef object, final Output output, final SerializerContext context) throws SerializationException {
		super.serializeElements(object, output, context);
		// The replacement goes last, after Position and Instance, and is passed with a null
		// element name, like the value in ElementInsertSerializer.
		serializeElement(null, object.getReplacement(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
