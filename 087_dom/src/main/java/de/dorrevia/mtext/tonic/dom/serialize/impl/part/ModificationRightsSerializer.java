/*
 * Writes a ModificationRights object in the shared dom namespace. It adds the object's allowed and
 * denied entries as elements after whatever the base serializer emits. The nested Factory returns
 * a new serializer on each call.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.part;

import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

/**
 * Serializer for the class {@link ModificationRights}.
 */
public class ModificationRightsSerializer extends AbstractSerializer<ModificationRights>
{
    protected String getNamespace()
    {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    public static class Factory implements AbstractSerializer.SerializerFactory<ModificationRights>
    {
        @Override
        public ModificationRightsSerializer createSerializer()
        {
            return new ModificationRightsSerializer();
        }
    }
    
    public ModificationRightsSerializer()
    {
        super("ModificationRights");
    }

    @Override
    protected void serializeElements(ModificationRights modificationRights, Output output, SerializerContext serializerContext)
            throws SerializationException
    {
        // Base elements are written first, so the Allowed and Denied entries always follow them.
        super.serializeElements(modificationRights, output, serializerContext);
        // Every allowed entry is written under the name Allowed, then every denied entry under
        // Denied, always in this fixed order.
        serializeIterable("Allowed", modificationRights.getAllowed(), output, serializerContext);
        serializeIterable("Denied", modificationRights.getDenied(), output, serializerContext);
    }
}
