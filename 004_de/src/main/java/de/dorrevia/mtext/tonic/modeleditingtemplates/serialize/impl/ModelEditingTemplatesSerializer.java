/*
 * Writes a ModelEditingTemplates as a ModelEditingTemplates element whose children are its
 * templates, in list order, in the model editing templates namespace.
 */
package de.dorrevia.mtext.tonic.modeleditingtemplates.serialize.impl;

import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplates;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ModelEditingTemplatesSerializer extends AbstractSerializer<ModelEditingTemplates> {

	public static class Factory implements AbstractSerializer.SerializerFactory<ModelEditingTemplates> {

		@Override
		public ModelEditingTemplatesSerializer createSerializer() {
			return new ModelEditingTemplatesSerializer();
		}
	}

	/**
	 * Constructor
	 */
	public ModelEditingTemplatesSerializer() {
		super("ModelEditingTemplates");
	}

	@Override
	protected void serializeElements(ModelEditingTemplates pObj, Output pOutput, SerializerContext pContext)
			throws SerializationException {
		super.serializeElements(pObj, pOutput, pContext);

		// Goes through getModelEditingTemplates, which turns a null list into an empty one, so no
		// template children are written in that case.
		serializeChildrenIterable(pObj.getModelEditingTemplates(), pOutput, pContext);
	}

	@Override
	protected String getNamespace() {
		// Kept equal to the namespace used by ModelEditingTemplateSerializer and
		// DeserializerRegistrar.
		return "urn:dorrevia:mtext:tonic:modeleditingtemplates";
	}
}
