/*
 * Reads a FontFamily element whose family name is the element's text, not an attribute.
 * deserializeElementText stores that text under the "Family" prop, and createDeserializedObject
 * wraps it in a FontFamily.
 */
package de.dorrevia.mtext.tonic.dom.serialize.impl.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.serialize.AbstractPropDeserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class FontFamilyDeserializer extends AbstractPropDeserializer<FontFamily> {

    public static class Factory implements DeserializerFactory<FontFamily> {

        public FontFamilyDeserializer createDeserializer(){
            return new FontFamilyDeserializer();
        }
    }

    public FontFamilyDeserializer() {
        super("FontFamily");
    }

    protected void deserializeElementText(Input input, DeserializerContext context) throws SerializationException {
        super.deserializeElementText(input, context);
        // The element text is stored as returned by the input, with no conversion applied here.
        setProp("Family", input.getElementText());
    }

    protected FontFamily createDeserializedObject() {
        return new FontFamily((String) getProp("Family"));
    }
}
