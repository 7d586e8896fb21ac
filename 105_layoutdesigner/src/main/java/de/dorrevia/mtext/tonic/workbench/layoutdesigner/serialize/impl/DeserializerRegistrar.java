/*
 * Adds the layout designer's four guideline model types to the shared deserializer registry by
 * mapping each model class to a factory for its deserializer. The caller of register supplies the
 * registry. Each factory call returns a new deserializer instance, so one read does not see the
 * props collected by another.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AttachedId;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutsGuidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model.AttachedIdDeserializer;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model.GuidelineDeserializer;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model.GuidelinesDeserializer;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.serialize.impl.model.PageLayoutsGuidelinesDeserializer;

@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar {

	@Override
	public void register(DeserializerRegistry registry) {
		// The nested types are registered here with their containers. GuidelineDeserializer names
		// AttachedId as its child class, and GuidelinesDeserializer names Guideline as its child
		// class.
		registry.registerDeserializerFactory(AttachedId.class, new AttachedIdDeserializer.Factory());
		registry.registerDeserializerFactory(Guideline.class, new GuidelineDeserializer.Factory());
		registry.registerDeserializerFactory(Guidelines.class, new GuidelinesDeserializer.Factory());
		registry.registerDeserializerFactory(PageLayoutsGuidelines.class, new PageLayoutsGuidelinesDeserializer.Factory());
	}

}
