/*
 * Reads an EditorAreas element, a container whose children are EditorArea elements and whose
 * visible attribute becomes the Visible prop. Each child EditorArea is appended to the Children
 * prop. createDeserializedObject builds EditorAreas from Children, Visible, and the Optional and
 * Name props, which this class does not set itself.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.EditorArea;
import de.dorrevia.mtext.tonic.ui.common.EditorAreas;

import java.util.List;

/**
 * Deserializes EditorAreas elements.
 */
public class EditorAreasDeserializer extends UIElementContainerDeserializer<EditorAreas> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<EditorAreas> {

        public EditorAreasDeserializer createDeserializer() {
            return new EditorAreasDeserializer();
        }
    }

    public EditorAreasDeserializer() {
        super("EditorAreas");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // BooleanConverter turns the visible attribute text into a Boolean. EditorAreasSerializer
        // writes this attribute only when the value is not Boolean.TRUE.
        setProp("Visible", new BooleanConverter().deconvert(input.getAttributeValue("visible")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();

        // This is the only child type registered here beyond the inherited processors.
        registerChildElementProcessor(new ChildElementProcessor<EditorArea>("EditorArea", EditorArea.class) {

            @Override
            public void processDeserializedChild(EditorArea editorArea) throws SerializationException {
                addProp("Children", editorArea);
            }
        });
    }

    @Override
    protected EditorAreas createDeserializedObject() {
        // Children is cast to a raw List without any check on its elements.
        return new EditorAreas((List)getProp("Children"), (Boolean)getProp("Optional"),
                (String)getProp("Name"), (Boolean)getProp("Visible"));
    }
}
