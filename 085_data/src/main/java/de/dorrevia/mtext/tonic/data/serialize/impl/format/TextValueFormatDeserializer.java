/*
 * Reads a TextValueFormat element. Besides what the parent deserializer handles, a nested
 * EscapeOptions element is deserialized by a registered child processor and kept as a property.
 * createDeserializedObject then combines it with the script, prefix and suffix properties to build
 * the TextValueFormat.
 */
package de.dorrevia.mtext.tonic.data.serialize.impl.format;

import de.dorrevia.mtext.tonic.data.EscapeOptions;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.format.TextValueFormat;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

public class TextValueFormatDeserializer extends AbstractTextValueFormatDeserializer<TextValueFormat> {

    public static class Factory implements DeserializerFactory<TextValueFormat> {

        public TextValueFormatDeserializer createDeserializer() {
            return new TextValueFormatDeserializer();
        }
    }

    public TextValueFormatDeserializer() {
        super("TextValueFormat");
    }

    protected void initChildElementProcessors() {
        // The parent's processors are registered first, so the inherited child elements are still
        // recognised alongside EscapeOptions.
        super.initChildElementProcessors();

        registerChildElementProcessor(
                new ChildElementProcessor<EscapeOptions>("EscapeOptions", EscapeOptions.class) {

                    @Override
                    public void processDeserializedChild(final EscapeOptions child) throws
                            SerializationException {
                        setProp("EscapeOptions", child);
                    }
                });
    }

    @Override
    protected TextValueFormat createDeserializedObject() {
        // Script, prefix and suffix are stored by the parent deserializer; only EscapeOptions is
        // set in this class.
        return new TextValueFormat((Script) getProp("ScriptObject"), (String) getProp("TextPrefix"),
                (String) getProp("TextSuffix"), (EscapeOptions) getProp("EscapeOptions"));
    }
}
