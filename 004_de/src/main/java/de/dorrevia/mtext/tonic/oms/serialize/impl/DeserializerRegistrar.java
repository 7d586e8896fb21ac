/*
 * Registers deserializer factories for the eight input-descriptor model types with a
 * DeserializerRegistry, and maps the descriptor namespace to OMSInputDescriptor. Each factory
 * builds a new deserializer on every createDeserializer call.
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
import de.dorrevia.mtext.tonic.serialize.DeserializerRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service
public class DeserializerRegistrar implements de.dorrevia.mtext.tonic.serialize.DeserializerRegistrar {

    @Override
    public void register(DeserializerRegistry registry) {
        // A factory is registered rather than a single deserializer, and every factory shown
        // constructs a fresh instance, so no deserializer state is shared between uses.
        registry.registerDeserializerFactory(Document.class, new DocumentDeserializer.Factory());
        registry.registerDeserializerFactory(DocumentReference.class, new DocumentReferenceDeserializer.Factory());
        registry.registerDeserializerFactory(OMSInputDescriptor.class, new OMSInputDescriptorDeserializer.Factory());
        registry.registerDeserializerFactory(Page.class, new PageDeserializer.Factory());
        registry.registerDeserializerFactory(Parameter.class, new ParameterDeserializer.Factory());
        registry.registerDeserializerFactory(Replace.class, new ReplaceDeserializer.Factory());
        registry.registerDeserializerFactory(Target.class, new TargetDeserializer.Factory());
        registry.registerDeserializerFactory(UserData.class, new UserDataDeserializer.Factory());
        // This string must stay identical to the one returned by getNamespace in the serializers
        // of this package, so that elements they write resolve back to OMSInputDescriptor.
        registry.registerExternalNamespace("urn:dorrevia:oms:input-descriptor", OMSInputDescriptor.class);
    }
}
