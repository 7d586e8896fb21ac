/*
 * Writes an HTMLEvent under the name HTMLEvent in the tonic DOM namespace, adding its name
 * attribute and merging in the attributes, text and child elements of the event's script object.
 * Each override calls its super method first, so the base class's output comes before the event's
 * own at each stage.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class HTMLEventSerializer extends AbstractSerializer<HTMLEvent> {

	public static class Factory implements AbstractSerializer.SerializerFactory<HTMLEvent> {
		@Override
		public HTMLEventSerializer createSerializer() {
			return new HTMLEventSerializer();
		}
	}

	public HTMLEventSerializer() {
		super("HTMLEvent");
	}

	@Override
	protected void serializeAttributes(HTMLEvent value, Output output, SerializerContext context) throws SerializationException {
		super.serializeAttributes(value, output, context);
		// name is written before the adopted script attributes, so it precedes them in the event's
		// attribute output.
		serializeAttribute("name", value.getName(), output);
		serializeAdoptedAttributes(value.getScriptObject(), output, context);
	}

	@Override
	protected void serializeElementText(HTMLEvent value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElementText(value, output, context);
		// Script text is passed to the adopted-text hook, just as its attributes and child
		// elements go to their own hooks, with getScriptObject read again at each stage.
		serializeAdoptedElementText(value.getScriptObject(), output, context);

	}

	@Override
	protected void serializeElements(HTMLEvent value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		serializeAdoptedElements(value.getScriptObject(), output, context);
	}

	@Override
	protected String getNamespace() {
		// Same namespace string as HTMLEventsSerializer, so events and their container are written
		// into one namespace.
		return "urn:dorrevia:mtext:tonic:dom";
	}
}
