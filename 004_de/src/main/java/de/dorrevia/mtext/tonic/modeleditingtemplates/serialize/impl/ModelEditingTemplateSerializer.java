/*
 * Writes a ModelEditingTemplate as a ModelEditingTemplate element in the model editing templates
 * namespace. Its name becomes an attribute and its targets become Target elements inside a Targets
 * wrapper, the layout ModelEditingTemplateDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.modeleditingtemplates.serialize.impl;

import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplate;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ModelEditingTemplateSerializer extends AbstractSerializer<ModelEditingTemplate> {

	public static class Factory implements AbstractSerializer.SerializerFactory<ModelEditingTemplate> {

		@Override
		public ModelEditingTemplateSerializer createSerializer() {
			return new ModelEditingTemplateSerializer();
		}
	}

	/**
	 * Constructor
	 */
	public ModelEditingTemplateSerializer() {
		super("ModelEditingTemplate");
	}

	@Override
	protected void serializeAttributes(ModelEditingTemplate pObj, Output pOutput, SerializerContext pContext)
			throws SerializationException {
		super.serializeAttributes(pObj, pOutput, pContext);

		serializeAttribute("name", pObj.getName(), pOutput);
	}

	@Override
	protected void serializeElements(ModelEditingTemplate pObj, Output pOutput, SerializerContext pContext)
			throws SerializationException {
		super.serializeElements(pObj, pOutput, pContext);

		// A template with no targets gets no Targets wrapper at all, and reading it back yields an
		// empty target list.
		if (pObj.hasTargets()) {
			serializeList("Targets", "Target", null, pObj.getTargets(), pOutput, pContext);
		}
	}

	@Override
	protected String getNamespace() {
		// Must match the namespace registered in DeserializerRegistrar and used by
		// ModelEditingTemplatesSerializer.
		return "urn:dorrevia:mtext:tonic:modeleditingtemplates";
	}
}
