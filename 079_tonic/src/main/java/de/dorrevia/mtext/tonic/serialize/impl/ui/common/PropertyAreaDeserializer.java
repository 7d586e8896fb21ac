/*
 * Reads a PropertyArea container. The category attribute becomes the Category prop through
 * PropertyAreaCategoryConverter, and every PropertyGroup child element is appended to the Children
 * prop. createDeserializedObject builds the PropertyArea from Children, Category, and the Optional
 * and Name props, which this class does not set itself. The layout follows EditorAreaDeserializer,
 * with PropertyGroup children in place of actions.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.PropertyArea;
import de.dorrevia.mtext.tonic.ui.common.PropertyAreaCategoryConverter;
import de.dorrevia.mtext.tonic.ui.common.PropertyGroup;

import java.util.List;

/**
 * Deserializes PropertyArea elements.
 */
public class PropertyAreaDeserializer extends UIElementContainerDeserializer<PropertyArea> {

    public static class Factory implements AbstractDeserializer.DeserializerFactory<PropertyArea> {

        public PropertyAreaDeserializer createDeserializer() {
            return new PropertyAreaDeserializer();
        }
    }

    public PropertyAreaDeserializer() {
        super("PropertyArea");
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // This is read after the inherited attributes, and the converter alone decides how the
        // attribute text maps to a category.
        setProp("Category", new PropertyAreaCategoryConverter().deconvert(input.getAttributeValue("category")));
    }

    @Override
    protected void initChildElementProcessors() {
        super.initChildElementProcessors();
        // PropertyGroup is the only child element this class registers beyond the inherited ones.
        registerChildElementProcessor(new ChildElementProcessor<PropertyGroup>("PropertyGroup", PropertyGroup.class) {

            @Override
            public void processDeserializedChild(PropertyGroup propertyGroup) throws SerializationException {
                addProp("Children", propertyGroup);
            }
        });
    }

    @Override
    protected PropertyArea createDeserializedObject() {
        // Category is cast to a raw Enum and Children to a raw List, so neither is checked here.
        return new PropertyArea((List)getProp("Children"), (Boolean)getProp("Optional"),
                (String)getProp("Name"), (Enum)getProp("Category"));
    }
}
