/*
 * Writes a SpanDeleteText as a "SpanDeleteText" element. It adds the attributes "length" and
 * "backspace" after the inherited "inverted". It adds no elements of its own, so its children are
 * only the Position and Instance written by the base class. Its layout is the same as
 * SpanDeleteEndSerializer's, apart from the element name and the object type.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.SpanDeleteText;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.IntegerConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class SpanDeleteTextSerializer extends AbstractOperationDataSerializer<SpanDeleteText> {

	public static class Factory implements AbstractSerializer.SerializerFactory<SpanDeleteText> {
		public SpanDeleteTextSerializer createSerializer() {
			return new SpanDeleteTextSerializer();
		}
	}

	public SpanDeleteTextSerializer() {
		super("SpanDeleteText");
	}

	@Override
	protected void serializeAttributes(final SpanDeleteText object, final Output output, final SerializerContext context) throws SerializationException {
		super.serializeAttributes(object, output, context);
		// Both attributes are written on every call, length through IntegerConverter and backspace
		// through BooleanConverter, so a false backspace still appears.
		serializeAttribute("length", new IntegerConverter(), object.getLength(), output);
		serializeAttribute("backspace", new BooleanConverter(), object.isBackspace(), output);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
