/*
 * Writes an ElementMoveOut with only the shared inverted attribute and the Position and Instance
 * elements, under the name ElementMoveOutDeserializer reads.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.operation.data;

import de.dorrevia.mtext.tonic.dom.operation.data.ElementMoveOut;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;

public class ElementMoveOutSerializer extends AbstractOperationDataSerializer<ElementMoveOut> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ElementMoveOut> {

        @Override
        public ElementMoveOutSerializer createSerializer() {
            return new ElementMoveOutSerializer();
        }

    }

    public ElementMoveOutSerializer() {
        super("ElementMoveOut");
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

}
