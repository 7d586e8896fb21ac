/*
 * Reads a ModelEditingTemplates element by building a fresh ModelEditingTemplates and adding each
 * ModelEditingTemplate child to it in document order. It accepts any parent object, including
 * none.
 */
package de.dorrevia.mtext.tonic.modeleditingtemplates.serialize.impl;

import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplate;
import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplates;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ModelEditingTemplatesDeserializer
		extends
			AbstractBuilderDeserializer<ModelEditingTemplates, ModelEditingTemplates.Builder> {

	public static class Factory implements AbstractDeserializer.DeserializerFactory<ModelEditingTemplates> {

		@Override
		public ModelEditingTemplatesDeserializer createDeserializer() {
			return new ModelEditingTemplatesDeserializer();
		}
	}

	/**
	 * Constructor
	 */
	public ModelEditingTemplatesDeserializer() {
		super("ModelEditingTemplates");
	}

	@Override
	protected void initChildElementProcessors() {
		super.initChildElementProcessors();
		registerChildElementProcessor(new ChildElementProcessor<ModelEditingTemplate>(
				"ModelEditingTemplate", ModelEditingTemplate.class) {
			@Override
			public void processDeserializedChild(ModelEditingTemplate pChild) throws SerializationException {
				// Goes through the builder, which appends, so two children with the same name both
				// stay in the list instead of one replacing the other.
				ModelEditingTemplatesDeserializer.this.mBuilder.addModelEditingTemplate(pChild);
			}
		});
	}

	@Override
	protected ModelEditingTemplates.Builder createBuilder(Object pParent) {
		return ModelEditingTemplates.builder();
	}

	@Override
	protected Class<?> getParentObjectClass() {
		// No parent class is required, and checkParentObject below accepts every value, null
		// included.
		return null;
	}

	@Override
	protected boolean checkParentObject(Object pParent) {
		return true;
	}
}
