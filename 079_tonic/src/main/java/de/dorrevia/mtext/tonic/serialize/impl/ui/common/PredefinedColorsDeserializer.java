/*
 * Reads a PredefinedColors container whose child elements are ColorPicker entries. Each
 * deserialized ColorPicker is appended to the Children prop. createDeserializedObject builds
 * PredefinedColors from that list plus the Optional and Name props, which this class does not set
 * itself.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ColorPicker;
import de.dorrevia.mtext.tonic.ui.common.PredefinedColors;

import java.util.List;

/**
 * Deserializes PredefinedColors elements.
 */
public class PredefinedColorsDeserializer extends UIElementContainerDeserializer<PredefinedColors> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<PredefinedColors> {

        public PredefinedColorsDeserializer createDeserializer() {
            return new PredefinedColorsDeserializer();
        }
    }

    public PredefinedColorsDeserializer() {
        super("PredefinedColors");
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // ColorPicker is the only child element this class registers beyond the inherited
        // processors.
        registerChildElementProcessor(new ChildElementProcessor<ColorPicker>("ColorPicker",
                ColorPicker.class) {

            @Override
            public void processDeserializedChild(ColorPicker colorPicker) throws SerializationException {
                addProp("Children", colorPicker);
            }
        });
    }

    @Override
    protected PredefinedColors createDeserializedObject() {
        // Unlike EditorArea and PropertyArea there is no category, so the constructor takes just
        // these three props.
        return new PredefinedColors((List)getProp("Children"), (Boolean)getProp("Optional"),
                (String)getProp("Name"));
    }
}
