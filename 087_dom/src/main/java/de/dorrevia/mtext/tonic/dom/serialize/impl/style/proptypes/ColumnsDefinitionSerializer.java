/*
 * Writes a ColumnsDefinition as a "ColumnsDefinition" element in the dom namespace, with one child
 * element for each column returned by getColumns. ColumnsDefinitionDeserializer reads this output
 * back.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;

public class ColumnsDefinitionSerializer extends AbstractSerializer<ColumnsDefinition> {

    public static class Factory implements SerializerFactory<ColumnsDefinition> {

        public ColumnsDefinitionSerializer createSerializer() {
            return new ColumnsDefinitionSerializer();
        }
    }

    public ColumnsDefinitionSerializer() {
        super("ColumnsDefinition");
    }

    /**
     * Every serializer in this package returns this same namespace.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:dom";
    }

    protected void serializeElements(ColumnsDefinition properties, Output output, SerializerContext context) throws SerializationException {
        // Super runs first, so any elements the base class writes come before the column children.
        super.serializeElements(properties, output, context);
        serializeChildrenIterable(properties.getColumns(), output, context);
    }

}
