/*
 * Mirrors DeserializerRegistrar on the writing side by mapping the same four guideline model
 * classes to factories for their serializers. Each factory call builds a new serializer.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AttachedId;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutsGuidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model.AttachedIdSerializer;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model.GuidelineSerializer;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model.GuidelinesSerializer;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model.PageLayoutsGuidelinesSerializer;

@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar {

	@Override
	public void register(SerializerRegistry registry) {
		// Keep these class keys in step with DeserializerRegistrar, so that every type written
		// here can also be read back.
		registry.registerSerializerFactory(AttachedId.class, new AttachedIdSerializer.Factory());
		registry.registerSerializerFactory(Guideline.class, new GuidelineSerializer.Factory());
		registry.registerSerializerFactory(Guidelines.class, new GuidelinesSerializer.Factory());
		registry.registerSerializerFactory(PageLayoutsGuidelines.class, new PageLayoutsGuidelinesSerializer.Factory());
	}

}
