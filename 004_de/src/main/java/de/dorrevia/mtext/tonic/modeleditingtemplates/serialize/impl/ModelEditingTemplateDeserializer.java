/*
 * Reads one ModelEditingTemplate element into a ModelEditingTemplate builder. The name attribute
 * goes to setName, and each Target string inside a Targets wrapper goes to addTarget in document
 * order. It works only under a ModelEditingTemplates parent, which createBuilder hands to the
 * builder.
 */
package de.dorrevia.mtext.tonic.modeleditingtemplates.serialize.impl;

import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplate;
import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplates;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ModelEditingTemplateDeserializer extends AbstractBuilderDeserializer<ModelEditingTemplate, ModelEditingTemplate.Builder> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<ModelEditingTemplate> {

		@Override
		public ModelEditingTemplateDeserializer createDeserializer() {
			return new ModelEditingTemplateDeserializer();
		}
	}

	/**
	 * Constructor
	 */
	public ModelEditingTemplateDeserializer() {
		super("ModelEditingTemplate");
	}

	@Override
	protected void deserializeAttributes(Input pInput, DeserializerContext pContext) throws SerializationException {
		super.deserializeAttributes(pInput, pContext);

		// Reads the same name attribute that ModelEditingTemplateSerializer writes.
		mBuilder.setName(pInput.getAttributeValue("name"));
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		registerChildElementProcessor(new WrapperChildElementProcessor("Targets") {

			@Override
			protected void initChildElementProcessors() {
				// Each Target child is deserialized as a String and appended through the outer
				// deserializer's builder, so the wrapper keeps no state of its own.
				registerChildElementProcessor(new ChildElementProcessor<String>("Target", String.class) {
					@Override
					public void processDeserializedChild(String pChild) throws SerializationException {
						ModelEditingTemplateDeserializer.this.mBuilder.addTarget(pChild);
					}
				});
			}
		});

	}

	@Override
	protected ModelEditingTemplate.Builder createBuilder(Object pParent) {
		// The cast fails for any parent that is not a ModelEditingTemplates; checkParentObject
		// below tests for exactly that type.
		return ModelEditingTemplate.builder((ModelEditingTemplates) pParent);
	}

	@Override
	protected Class<?> getParentObjectClass() {
		return ModelEditingTemplates.class;
	}

	@Override
	protected boolean checkParentObject(Object pParent) {
		return pParent instanceof ModelEditingTemplates;
	}
}
