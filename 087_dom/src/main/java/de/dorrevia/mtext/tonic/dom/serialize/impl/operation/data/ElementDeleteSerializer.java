/*
 * Writes an ElementDelete using only the shared output of AbstractOperationDataSerializer, under
 * the name ElementDelete that ElementDeleteDeserializer also uses.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ElementDelete;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ElementDeleteSerializer extends AbstractOperationDataSerializer<ElementDelete> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ElementDelete> {

        @Override
        public ElementDeleteSerializer createSerializer() {
            return new ElementDeleteSerializer();
        }

    }

    public ElementDeleteSerializer() {
        super("ElementDelete");
    }

    /**
     * Returns the same URN as the base class.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
