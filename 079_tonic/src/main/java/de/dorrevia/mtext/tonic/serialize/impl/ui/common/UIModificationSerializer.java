/*
 * Writes a UIModification as a UIModification element in the UI namespace. The branding colors go
 * out as attributes. Next come the three modification lists, each inside a named wrapper element,
 * and then the two inplace-field colors as single child elements. Every name used here is one that
 * UIModificationDeserializer looks up, so renaming only one side would stop values from being read
 * back.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlphaColorConverter;
import de.dorrevia.mtext.tonic.serialize.AbstractSerializer;
import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SerializerContext;
import de.dorrevia.mtext.tonic.ui.common.UIModification;

public class UIModificationSerializer extends AbstractSerializer<UIModification> {
    public static class Factory implements SerializerFactory<UIModification> {
        @Override
        public UIModificationSerializer createSerializer() {
            return new UIModificationSerializer();
        }
    }

    public UIModificationSerializer() {
        super("UIModification");
    }

    @Override
    protected void serializeAttributes(UIModification value, Output output, SerializerContext context) throws SerializationException {
        super.serializeAttributes(value, output, context);
        // AlphaColorConverter turns the branding color into text. The foreground color is already
        // a string and is written as it is.
        serializeAttribute("branding-color", (Converter) new AlphaColorConverter(), value.getBrandingColor(), output);
        serializeAttribute("branding-foreground-color", value.getBrandingForegroundColor(), output);
    }

    @Override
    protected void serializeElements(UIModification value, Output output, SerializerContext context) throws SerializationException {
        super.serializeElements(value, output, context);
        // serializeIterable is given a wrapper name for each list; the deserializer's
        // WrapperChildElementProcessor instances expect these names.
        serializeIterable("ActionModifications", value.getActionModifications(), output, context);
        serializeIterable("GroupModifications", value.getGroupModifications(), output, context);
        serializeIterable("DialogModifications", value.getDialogModifications(), output, context);
        // These colors become child elements rather than attributes, each encoded by
        // AlphaColorConverter, and the deserializer decodes them with the same converter type.
        serializeElement("InplaceFieldBackgroundColor", (Converter) new AlphaColorConverter(), value.getInplaceFieldBackgroundColor(), output, context);
        serializeElement("InplaceFieldTextColor", (Converter) new AlphaColorConverter(), value.getInplaceFieldTextColor(), output, context);
    }

    protected String getNamespace() {
        return "urn:dorrevia:mtext:tonic:ui";
    }
}
