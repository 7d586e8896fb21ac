/*
 * Registers the serializer factories for a single template and for the template list, as the
 * counterpart of DeserializerRegistrar; unlike it, no namespace is registered here.
 */
package de.dorrevia.mtext.tonic.modeleditingtemplates.serialize.impl;

import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplate;
import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplates;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * Registers the serializers for the model editing templates
 */
@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar {

	@Override
	public void register(SerializerRegistry pRegistry) {
		pRegistry.registerSerializerFactory(ModelEditingTemplate.class, new ModelEditingTemplateSerializer.Factory());
		// Each factory returns a new serializer on every call.
		pRegistry.registerSerializerFactory(ModelEditingTemplates.class, new ModelEditingTemplatesSerializer.Factory());
	}

}
