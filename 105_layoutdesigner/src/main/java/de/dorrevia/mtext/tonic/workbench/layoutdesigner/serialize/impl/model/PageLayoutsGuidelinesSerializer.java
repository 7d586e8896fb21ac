/*
 * Writes a PageLayoutsGuidelines object as four named Guidelines child elements, First, Front,
 * Back and DefaultPageLayout, which PageLayoutsGuidelinesDeserializer reads back by these names.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutsGuidelines;

public class PageLayoutsGuidelinesSerializer extends AbstractSerializer<PageLayoutsGuidelines> {

	public static class Factory implements SerializerFactory<PageLayoutsGuidelines> {

		@Override
		public PageLayoutsGuidelinesSerializer createSerializer() {
			return new PageLayoutsGuidelinesSerializer();
		}
	}

	public PageLayoutsGuidelinesSerializer() {
		super("PageLayoutsGuidelines");
	}

	@Override
	protected void serializeElements(PageLayoutsGuidelines value, Output output, SerializerContext context) throws SerializationException {
		super.serializeElements(value, output, context);
		// The reader matches each processor by element name, so the name, not the position,
		// decides which layout a block is assigned to.
		serializeElement("First", value.getFirst(), output, context);
		serializeElement("Front", value.getFront(), output, context);
		serializeElement("Back", value.getBack(), output, context);
		serializeElement("DefaultPageLayout", value.getDefaultPageLayout(), output, context);
	}
}
