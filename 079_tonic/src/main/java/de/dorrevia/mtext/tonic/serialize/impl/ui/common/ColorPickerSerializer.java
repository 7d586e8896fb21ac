/*
 * Writes a ColorPicker element: the base UI element content goes first, then one child element for
 * each item from getColors.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.ColorPicker;

/**
 * Serializer for a {@link ColorPicker} object with type key name "ColorPicker".<br/>
 *  {@code
 *  <ColorPicker xml:id="sampleId" optional="true">
 *      <ColorItem color="0xFF0000">sampleId_0</ColorItem>
 *      <ColorItem color="0x0000FF">sampleId_1</ColorItem>
 *   </ColorPicker>
 *  }
 */
public class ColorPickerSerializer extends UIElementSerializer<ColorPicker> {

    public static class Factory implements AbstractSerializer.SerializerFactory<ColorPicker> {
        public ColorPickerSerializer createSerializer() {
            return new ColorPickerSerializer();
        }
    }

    public ColorPickerSerializer() {
        super("ColorPicker");
    }

    @Override
    protected void serializeElements(ColorPicker value, Output output, SerializerContext context)
            throws SerializationException {
        super.serializeElements(value, output, context);
        // Colors are written after the base class elements. ColorPickerDeserializer collects them
        // back into its Colors prop.
        serializeChildrenIterable(value.getColors(), output, context);
    }

    @Override
    protected String getNamespace() {
        // This is the same namespace URN that the other UI serializers here return.
        return "urn:dorrevia:mtext:tonic:ui";
    }

}
