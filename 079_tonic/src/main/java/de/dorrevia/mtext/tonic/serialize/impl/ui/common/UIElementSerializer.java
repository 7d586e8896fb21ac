/*
 * Base serializer for UI elements. After AbstractSerializer's attributes, it writes optional
 * through BooleanConverter and name as plain text, the pair that UIElementDeserializer reads back.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.BooleanConverter;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.UIElement;

public abstract class UIElementSerializer<T extends UIElement> extends AbstractSerializer<T> {

    protected UIElementSerializer(String serializedClassName) {
        super(serializedClassName);
    }

    @Override
    protected void serializeAttributes(T value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // The raw Converter cast turns off generic type checking, so getOptional's value passes to
        // serializeAttribute whatever its declared type.
        serializeAttribute("optional", (Converter) new BooleanConverter(), value.getOptional(), output);
        serializeAttribute("name", value.getName(), output);
    }

    /**
     * Subclasses inherit this UI namespace unless they override the method.
     */
    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
