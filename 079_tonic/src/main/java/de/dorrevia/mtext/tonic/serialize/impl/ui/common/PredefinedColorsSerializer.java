/*
 * Writes a PredefinedColors container in the shared UI namespace, emitting each child after the
 * inherited elements. It has no attributes of its own, and PredefinedColorsDeserializer reads the
 * children back as ColorPicker elements.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;

/**
 * Serializes PredefinedColors instances.
 */
public class PredefinedColorsSerializer extends UIElementContainerSerializer<PredefinedColors> {

    public static class Factory implements AbstractSerializer.SerializerFactory<PredefinedColors> {

        public PredefinedColorsSerializer createSerializer() {
            return new PredefinedColorsSerializer();
        }
    }

    public PredefinedColorsSerializer() {
        // The element name is shared with PredefinedColorsDeserializer so that the pair matches.
        super("PredefinedColors");
    }

    @Override
    protected void serializeElements(PredefinedColors predefinedColors, Output output,
            SerializerContext context) throws SerializationException {
        super.serializeElements(predefinedColors, output, context);
        // Runs after super.serializeElements, so the inherited elements come before the color
        // pickers.
        serializeChildrenIterable(predefinedColors.getChildren(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
