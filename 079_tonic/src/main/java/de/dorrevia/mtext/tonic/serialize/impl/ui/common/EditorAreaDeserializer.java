/*
 * Reads an EditorArea element whose category comes from the category attribute and whose children
 * may be Action or ComplexAction elements. Both kinds of child are appended to the one Children
 * prop, so the list mixes the two types. createDeserializedObject combines that list with the
 * Optional and Name props and with the Category prop. This class never sets Optional or Name
 * itself; they arrive through the inherited hooks it calls via super.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ComplexAction;
import de.dorrevia.mtext.tonic.ui.common.EditorArea;
import de.dorrevia.mtext.tonic.ui.common.EditorAreaCategoryConverter;

import java.util.List;

/**
 * Deserializes EditorArea elements.
 */
public class EditorAreaDeserializer extends UIElementContainerDeserializer<EditorArea> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<EditorArea> {

        public EditorAreaDeserializer createDeserializer() {
            return new EditorAreaDeserializer();
        }
    }

    public EditorAreaDeserializer() {
        super("EditorArea");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // EditorAreaCategoryConverter does the conversion, the same converter EditorAreaSerializer
        // uses to write this attribute.
        setProp("Category", new EditorAreaCategoryConverter().deconvert(input.getAttributeValue("category")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // Registered after the inherited processors, this adds Action as an accepted child
        // element.
        registerChildElementProcessor(new ChildElementProcessor<Action>("Action", Action.class) {

            @Override
            public void processDeserializedChild(Action action) throws SerializationException {
                addProp("Children", action);
            }
        });
        registerChildElementProcessor(new ChildElementProcessor<ComplexAction>("ComplexAction", ComplexAction.class) {

            @Override
            public void processDeserializedChild(ComplexAction complexAction) throws SerializationException {
                addProp("Children", complexAction);
            }
        });
    }

    @Override
    protected EditorArea createDeserializedObject() {
        // Children is cast to a raw List and Category to a raw Enum, so neither type is checked
        // here.
        return new EditorArea((List)getProp("Children"), (Boolean)getProp("Optional"),
                (String)getProp("Name"), (Enum)getProp("Category"));
    }
}
