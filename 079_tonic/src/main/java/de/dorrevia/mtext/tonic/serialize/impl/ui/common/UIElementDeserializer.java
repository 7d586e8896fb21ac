/*
 * Base deserializer for every UI element; it reads the two attributes that all of them share.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

public abstract class UIElementDeserializer<T extends UIElement> extends AbstractPropDeserializer<T> {
    protected UIElementDeserializer(String serializedClassName) {
        super(serializedClassName);
    }

    @Override
    protected void deserializeAttributes(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeAttributes(input, context);
        // optional is decoded by BooleanConverter, while name is stored as plain text. Subclasses
        // read both back as the Optional and Name props in createDeserializedObject.
        setProp("Optional", new BooleanConverter().deconvert(input.getAttributeValue("optional")));
        setProp("Name", input.getAttributeValue("name"));
    }
}
