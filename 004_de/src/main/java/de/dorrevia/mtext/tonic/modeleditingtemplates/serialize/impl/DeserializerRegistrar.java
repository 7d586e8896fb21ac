/*
 * Tells the deserializer registry how to read both template types. It also maps the model editing
 * templates namespace to ModelEditingTemplates, the same namespace the two serializers write.
 */
package de.dorrevia.mtext.tonic.modeleditingtemplates.serialize.impl;

import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplate;
import de.dorrevia.mtext.tonic.modeleditingtemplates.ModelEditingTemplates;
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

/**
 * Registers the deserializers for the model editing templates namespace
 */
@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar {

	@Override
	public void register(DeserializerRegistry pRegistry) {
		pRegistry.registerDeserializerFactory(ModelEditingTemplate.class, new ModelEditingTemplateDeserializer.Factory());
		pRegistry.registerDeserializerFactory(ModelEditingTemplates.class, new ModelEditingTemplatesDeserializer.Factory());

		// This URN must stay equal to the one returned by getNamespace in both serializers.
		pRegistry.registerExternalNamespace("urn:dorrevia:mtext:tonic:modeleditingtemplates", ModelEditingTemplates.class);
	}

}
