/*
 * Writes a Toolbars container: the attributes first (optional, name, then buttonStyle), then each
 * Toolbar child as a direct sub-element. ToolbarsDeserializer reads the same attribute name and
 * the same child layout.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.ButtonStyleConverter;
import de.dorrevia.mtext.tonic.ui.common.Toolbars;

public class ToolbarsSerializer extends UIElementContainerSerializer<Toolbars> {
    public static class Factory implements AbstractSerializer.SerializerFactory<Toolbars> {
        @Override
        public ToolbarsSerializer createSerializer() {
            return new ToolbarsSerializer();
        }
    }

    public ToolbarsSerializer() {
        super("Toolbars");
    }

    @Override
    protected void serializeAttributes(Toolbars value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // ButtonStyleConverter turns the button style enum into attribute text; the deserializer
        // decodes it with deconvert.
        serializeAttribute("buttonStyle", new ButtonStyleConverter(), value.getButtonStyle(), output);
    }

    @Override
    protected void serializeElements(Toolbars value, Output output, SerializerContext context) throws SerializationException {
        // Base elements are written before the children, so inherited content comes ahead of the
        // Toolbar list.
        super.serializeElements(value, output, context);
        serializeChildrenIterable(value.getChildren(), output, context);
    }

    @Override
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
