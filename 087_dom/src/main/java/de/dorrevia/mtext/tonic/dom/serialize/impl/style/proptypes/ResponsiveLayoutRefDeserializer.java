/*
 * Reads a "ResponsiveLayoutRef" element through a builder. createBuilder supplies a fresh
 * ResponsiveLayoutRef.Builder, deserializeAttributes copies the uri attribute into it, and
 * building the object is left to the builder base class. No parent object type is required.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;
import de.dorrevia.mtext.tonic.serialize.AbstractBuilderDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class ResponsiveLayoutRefDeserializer
        extends AbstractBuilderDeserializer<ResponsiveLayoutRef, ResponsiveLayoutRef.Builder> {

    public static class Factory implements DeserializerFactory<ResponsiveLayoutRef> {

        @Override
        public ResponsiveLayoutRefDeserializer createDeserializer() {
            return new ResponsiveLayoutRefDeserializer();
        }
    }

    public ResponsiveLayoutRefDeserializer() {
        super("ResponsiveLayoutRef");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // mBuilder is the builder held by the base class. The uri text is set on it as read, with
        // no converter.
        mBuilder.setUri(input.getAttributeValue("uri"));
    }

    @Override
    protected ResponsiveLayoutRef.Builder createBuilder(Object context) {
        return ResponsiveLayoutRef.builder();
    }

    /**
     * No parent class is named, and checkParentObject below accepts any parent object.
     */
    protected Class<?> getParentObjectClass() {
        return null;
    }

    protected boolean checkParentObject(Object context) {
        return true;
    }
}
