/*
 * Registers six deserializer factories with a DeserializerRegistry, one for each testcase model
 * class, so the registry can pick a reader by class. It is marked as a service and matches
 * SerializerRegistrar in this package, which registers the writers for the same six classes.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperties;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperty;
import de.dorrevia.mtext.tonic.testcase.ForceVisibility;
import de.dorrevia.mtext.tonic.testcase.ForceVisibilityTreePosition;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar
{
    @Override
    public void register(DeserializerRegistry registry)
    {
        // Each line pairs a model class with a factory for its reader. A new model type needs a
        // line here as well as one in SerializerRegistrar, or it has no registered reader.
        registry.registerDeserializerFactory( DataSourceProperties.class, new DataSourcePropertiesDeserializer.Factory());
        registry.registerDeserializerFactory( DataSourceProperty.class, new DataSourcePropertyDeserializer.Factory());
        registry.registerDeserializerFactory( ForceVisibility.class, new ForceVisibilityDeserializer.Factory());
        registry.registerDeserializerFactory( ForceVisibilityTreePosition.class, new ForceVisibilityTreePositionDeserializer.Factory());
        registry.registerDeserializerFactory( TestCase.class, new TestCaseDeserializer.Factory());
        registry.registerDeserializerFactory( TestCases.class, new TestCasesDeserializer.Factory());
    }
}
