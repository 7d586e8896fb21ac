/*
 * Plugs the OMS model types into a SerializerRegistry by pairing each of eight model classes with
 * a factory for its serializer. The caller supplies the registry, and register only adds entries
 * to it. A model class that is added to the input descriptor needs its own line here, or no
 * serializer factory is registered for it.
 */
package de.dorrevia.mtext.tonic.oms.serialize.impl;

import de.dorrevia.mtext.tonic.oms.Document;
import de.dorrevia.mtext.tonic.oms.DocumentReference;
import de.dorrevia.mtext.tonic.oms.OMSInputDescriptor;
import de.dorrevia.mtext.tonic.oms.Page;
import de.dorrevia.mtext.tonic.oms.Parameter;
import de.dorrevia.mtext.tonic.oms.Replace;
import de.dorrevia.mtext.tonic.oms.Target;
import de.dorrevia.mtext.tonic.oms.UserData;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class SerializerRegistrar implements de.dorrevia.mtext.tonic.serialize.SerializerRegistrar {

    @Override
    public void register(SerializerRegistry serializerRegistry) {
        // Each call keys one model class to the Factory nested in that class's serializer.
        serializerRegistry.registerSerializerFactory(Document.class, new DocumentSerializer.Factory());
        serializerRegistry.registerSerializerFactory(DocumentReference.class, new DocumentReferenceSerializer.
                Factory());
        serializerRegistry.registerSerializerFactory(OMSInputDescriptor.class, new OMSInputDescriptorSerializer.
                Factory());
        serializerRegistry.registerSerializerFactory(Page.class, new PageSerializer.Factory());
        serializerRegistry.registerSerializerFactory(Parameter.class, new ParameterSerializer.Factory());
        serializerRegistry.registerSerializerFactory(Replace.class, new ReplaceSerializer.Factory());
        serializerRegistry.registerSerializerFactory(Target.class, new TargetSerializer.Factory());
        serializerRegistry.registerSerializerFactory(UserData.class, new UserDataSerializer.Factory());
    }
}
