/*
 * Registers six serializer factories with a SerializerRegistry, one for each testcase model class,
 * so the registry can find the writer for an object by its class. It is marked as a service, and
 * each factory builds a new serializer on request. The class list matches DeserializerRegistrar in
 * this package.
 */
package de.dorrevia.mtext.tonic.testcase.serialize.impl;

import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperties;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperty;
import de.dorrevia.mtext.tonic.testcase.ForceVisibility;
import de.dorrevia.mtext.tonic.testcase.ForceVisibilityTreePosition;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar
{
    @Override
    public void register(SerializerRegistry registry)
    {
        // Each line pairs a model class with the factory of its serializer. Adding a model type
        // needs a line here and a matching deserializer line in DeserializerRegistrar.
        registry.registerSerializerFactory( DataSourceProperties.class, new DataSourcePropertiesSerializer.Factory());
        registry.registerSerializerFactory( DataSourceProperty.class, new DataSourcePropertySerializer.Factory());
        registry.registerSerializerFactory( ForceVisibility.class, new ForceVisibilitySerializer.Factory());
        registry.registerSerializerFactory( ForceVisibilityTreePosition.class, new ForceVisibilityTreePositionSerializer.Factory());
        registry.registerSerializerFactory( TestCase.class, new TestCaseSerializer.Factory());
        registry.registerSerializerFactory( TestCases.class, new TestCasesSerializer.Factory());
    }
}
