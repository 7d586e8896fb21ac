/*
 * Reads a "ParPart" element into a ParPart through ParPart.Builder. On top of the part handling
 * inherited from PartDeserializer, it accepts the child elements a paragraph part may hold:
 * extension definitions, nested par parts, part references, part selectors and spans. The part has
 * to be read under a ParElement parent. checkParentObject tests for that parent and createBuilder
 * passes it to the builder.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.ParPartSelector;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;

/**
 * Deserializer for {@link ParPart} instances.
 */
public class ParPartDeserializer extends PartDeserializer<ParPart, ParPart.Builder> {

	/**
	 * A factory for creating {@link ParPartDeserializer} instances.
	 */
	public static class Factory implements AbstractDeserializer.DeserializerFactory<ParPart> {

		/**
		 * Creates a deserializer instance.
		 */
		@Override
		public ParPartDeserializer createDeserializer() {
			// Creates a new deserializer each time, because builder state is per instance.
			return new ParPartDeserializer();
		}
	}

	//---------------------------------------------------------------------------------------------
    public ParPartDeserializer() {
		// "ParPart" is the element name this deserializer is bound to.
		super("ParPart");
	}

    //---------------------------------------------------------------------------------------------
	@Override
	protected void initChildElementProcessors() {
		// Keeps the processors from PartDeserializer, such as DataDefinition, Style and
		// ModificationRights, before adding the paragraph-specific ones.
		super.initChildElementProcessors();

		// These processors do not override processDeserializedChild, so what happens to each child
		// is left to the default ChildElementProcessor behaviour.
		registerChildElementProcessor(new ChildElementProcessor<ParExtensionDef>("ParExtensionDef", ParExtensionDef.class));
		// A ParPart may contain further ParPart elements, so parts can nest.
		registerChildElementProcessor(new ChildElementProcessor<ParPart>("ParPart", ParPart.class));
		registerChildElementProcessor(new ChildElementProcessor<ParPartRef>("ParPartRef", ParPartRef.class));
		registerChildElementProcessor(new ChildElementProcessor<ParPartSelector>("ParPartSelector", ParPartSelector.class));
		registerChildElementProcessor(new ChildElementProcessor<Span>("Span", Span.class));
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected ParPart.Builder createBuilder(Object parent) {
		// The cast relies on the parent being a ParElement, which is the condition
		// checkParentObject tests.
		return ParPart.builder((ParElement)parent);
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected Class<?> getParentObjectClass() { 
		// Declares ParElement as the expected parent type, matching the instanceof test below.
		return ParElement.class;
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean checkParentObject(Object parent) { 
		// A null or non-ParElement parent fails this check.
		return parent instanceof ParElement;
	}
}
