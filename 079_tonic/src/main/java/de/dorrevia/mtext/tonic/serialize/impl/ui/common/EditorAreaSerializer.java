/*
 * Writes an EditorArea in the shared UI namespace. It adds a category attribute after the
 * inherited attributes and writes the area's children after the inherited elements. The attribute
 * uses EditorAreaCategoryConverter, which matches what EditorAreaDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.EditorArea;
import de.dorrevia.mtext.tonic.ui.common.EditorAreaCategoryConverter;

/**
 * Serializes EditorArea instances.
 */
public class EditorAreaSerializer extends UIElementContainerSerializer<EditorArea> {

    public static class Factory implements AbstractSerializer.SerializerFactory<EditorArea> {

        public EditorAreaSerializer createSerializer() {
            return new EditorAreaSerializer();
        }
    }

    public EditorAreaSerializer() {
        super("EditorArea");
    }

    @Override
    protected void serializeAttributes(EditorArea editorArea, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(editorArea, output, context);
        // Runs after super, so the inherited attributes are written first.
        serializeAttribute("category", new EditorAreaCategoryConverter(), editorArea.getCategory(), output);
    }

    @Override
    protected void serializeElements(EditorArea editorArea, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(editorArea, output, context);
        // Children are written after the inherited elements. On reading, EditorAreaDeserializer
        // accepts only Action and ComplexAction children here.
        serializeChildrenIterable(editorArea.getChildren(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
