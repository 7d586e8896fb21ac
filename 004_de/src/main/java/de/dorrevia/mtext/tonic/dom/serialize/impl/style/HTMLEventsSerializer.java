/*
 * Writes an HTMLEvents value, in the tonic DOM namespace, with one child per entry of getValues
 * after any elements the base class writes. It is the counterpart of HTMLEventsDeserializer, which
 * reads those HTMLEvent children back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class HTMLEventsSerializer extends AbstractSerializer<HTMLEvents> {

	public static class Factory implements AbstractSerializer.SerializerFactory<HTMLEvents> {
		@Override
		public HTMLEventsSerializer createSerializer() {
			return new HTMLEventsSerializer();
		}
	}

	public HTMLEventsSerializer() {
		super("HTMLEvents");
	}

	@Override
	protected void serializeElements(HTMLEvents value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		// Each entry of getValues is serialized as its own child element through
		// serializeChildrenIterable.
		serializeChildrenIterable(value.getValues(), output, context);
	}

	@Override
	protected String getNamespace() {
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
