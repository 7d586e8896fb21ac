/*
 * Reads a ColorPicker element into a ColorPicker object. Each nested ColorItem is deserialized on
 * its own and collected under the Colors prop. createDeserializedObject then builds the picker
 * from that collection together with the Optional and Name props.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ColorItem;
import de.dorrevia.mtext.tonic.ui.common.ColorPicker;

/**
 * Deserializer for a {@link ColorPicker} object with type key name "ColorPicker".<br/>
 * <pre>
 *  {@code
 *  <ColorPicker xml:id="sampleId" optional="true">
 *      <ColorItem color="0xFF0000">sampleId_0</ColorItem>
 *      <ColorItem color="0x0000FF">sampleId_1</ColorItem>
 *   </ColorPicker>
 *  }
 * </pre>
 */
public class ColorPickerDeserializer extends UIElementDeserializer<ColorPicker> {

    /**
     * Hands out a new deserializer on each call, because an instance gathers props while it reads
     * one element.
     */
    public static class Factory implements AbstractDeserializer.DeserializerFactory<ColorPicker> {
        public ColorPickerDeserializer createDeserializer() {
            return new ColorPickerDeserializer();
        }
    }

    public ColorPickerDeserializer() {
        super("ColorPicker");
    }

    @Override
    protected void initChildElementProcessors() {
        // The super call keeps the base class child processors, and the ColorItem processor is
        // added to them.
        super.initChildElementProcessors();
        registerChildElementProcessor(new ChildElementProcessor<ColorItem>("ColorItem", ColorItem.class) {
            @Override
            public void processDeserializedChild(ColorItem child) throws SerializationException {
                addProp("Colors", child);
            }
        });
    }

    @Override
    protected ColorPicker createDeserializedObject() {
        // Colors is cast to Iterable, so it holds the ColorItems appended by addProp. Optional and
        // Name are not set in this class and must already be present under these exact keys.
        return new ColorPicker((Boolean) getProp("Optional"), (String) getProp("Name"),
                (Iterable<ColorItem>)getProp("Colors"));
    }

}
