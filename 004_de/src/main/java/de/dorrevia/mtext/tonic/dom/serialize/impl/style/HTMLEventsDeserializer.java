/*
 * Reads an HTMLEvents element into an HTMLEvents value by passing each HTMLEvent child to the
 * builder's addValue. Unlike the style-variant deserializer it needs no parent: the builder is
 * created without one, and every parent passes the check.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style;

import de.dorrevia.mtext.tonic.dom.style.HTMLEvent;
import de.dorrevia.mtext.tonic.dom.style.HTMLEvents;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class HTMLEventsDeserializer extends AbstractBuilderDeserializer<HTMLEvents, HTMLEvents.Builder> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<HTMLEvents> {
		@Override
		public HTMLEventsDeserializer createDeserializer() {
			return new HTMLEventsDeserializer();
		}
	}

	public HTMLEventsDeserializer() {
		super("HTMLEvents");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();

		registerChildElementProcessor(new ChildElementProcessor<HTMLEvent>("HTMLEvent", HTMLEvent.class) {
			@Override
			public void processDeserializedChild(HTMLEvent child) throws SerializationException {
				// addValue runs once for each HTMLEvent child encountered rather than setting a
				// single field.
				mBuilder.addValue(child);
			}
		});
	}

	@Override
	protected HTMLEvents.Builder createBuilder(Object parent) {
		return HTMLEvents.builder();
	}

	@Override
	protected Class<?> getParentObjectClass() {
		// Returning null here, together with checkParentObject returning true, means no parent
		// type is required, and null is accepted.
		return null;
	}

	@Override
	protected boolean checkParentObject(Object parent) {
		return true;
	}
}
