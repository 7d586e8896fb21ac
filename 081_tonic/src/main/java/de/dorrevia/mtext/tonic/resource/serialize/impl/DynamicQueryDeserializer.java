/*
 * Rebuilds a DynamicQuery from its key and description attributes, which DynamicQuerySerializer
 * writes under the same names. Both are kept as string props and passed to the constructor in key,
 * description order by createDeserializedObject.
 */
package de.dorrevia.mtext.tonic.resource.serialize.impl;

import de.dorrevia.mtext.tonic.resource.DynamicQuery;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class DynamicQueryDeserializer extends AbstractPropDeserializer<DynamicQuery> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<DynamicQuery> {
        @Override
        public DynamicQueryDeserializer createDeserializer() {
            return new DynamicQueryDeserializer();
        }
    }

    public DynamicQueryDeserializer() {
        super("DynamicQuery");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);

        // The prop keys Key and Description are internal; they must match the getProp calls below,
        // not the attribute names in the input.
        setProp("Key", input.getAttributeValue("key"));
        setProp("Description", input.getAttributeValue("description"));
    }

    @Override
    protected DynamicQuery createDeserializedObject() {
        return new DynamicQuery((String)getProp("Key"), (String)getProp("Description"));
    }
}
