/*
 * Writes an EditorAreas container in the shared UI namespace: a visible attribute when needed,
 * then the children after the inherited elements. It pairs with EditorAreasDeserializer, which
 * reads the attribute with the same BooleanConverter and takes EditorArea children.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.EditorAreas;

/**
 * Serializes EditorAreas instances.
 */
public class EditorAreasSerializer extends UIElementContainerSerializer<EditorAreas> {

    public static class Factory implements AbstractSerializer.SerializerFactory<EditorAreas> {

        public EditorAreasSerializer createSerializer() {
            return new EditorAreasSerializer();
        }
    }

    public EditorAreasSerializer() {
        super("EditorAreas");
    }

    @Override
    protected void serializeAttributes(EditorAreas editorAreas, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(editorAreas, output, context);
        // This compares by reference with Boolean.TRUE. The attribute is therefore left out for
        // the TRUE constant and written for false, and a null value also goes on to the converter.
        if (editorAreas.getVisible() != Boolean.TRUE) {
            serializeAttribute("visible", (Converter)new BooleanConverter(), editorAreas.getVisible(), output);
        }
    }

    @Override
    protected void serializeElements(EditorAreas editorAreas, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(editorAreas, output, context);
        // Children follow the inherited elements in the order getChildren yields them.
        serializeChildrenIterable(editorAreas.getChildren(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
