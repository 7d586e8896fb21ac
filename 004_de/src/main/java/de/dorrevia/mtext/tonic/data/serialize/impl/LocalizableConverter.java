package de.dorrevia.mtext.tonic.data.serialize.impl;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.MultiConverter;
import de.dorrevia.mtext.tonic.serialize.Output;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;

/**
 * Converter that serializes a Localizable instance not only as a normal attribute, but also creates additional
 * attributes for each Translation. Each of these additional attributes has a name that is composed of the original
 * attribute name and the suffix '-' + language attached. These additional attributes have the translation value
 * as their value.
 */
public class LocalizableConverter implements MultiConverter<Localizable> {
    /**
     * When false, the plain value is neither written nor read, and only the "-language" attributes
     * are handled.
     */
    private final boolean mHandleValue;

    public LocalizableConverter() {
        this(true);
    }

    public LocalizableConverter(boolean handleValue) {
        mHandleValue = handleValue;
    }

    @Override
    public void convert(String attribute, Localizable value, Output output) throws SerializationException {
        if (value != null) {
            if (mHandleValue) {
                output.writeAttribute(attribute, value.getValue());
            }
            if (value.hasTranslations()) {
                for (Translation t : value.getTranslations()) {
                    // The attribute name is the base name plus '-' plus the language string, which
                    // deconvert parses back with Language.fromString.
                    String lngName = t.getLanguage().toString(true, true);
                    output.writeAttribute(attribute + "-" + lngName, t.getValue());
                }
            }
        }
    }

    @Override
    public Localizable deconvert(String attribute, Input input) throws SerializationException {
        String original;
        if (mHandleValue) {
            original = input.getAttributeValue(attribute);
        } else {
            original = "";  // make the attribute optional
        }
        // Only a missing main attribute yields null. With mHandleValue false the result is never
        // null and has an empty value.
        if (mHandleValue && original == null) {
            return null;
        }
        // Stays null when no translation attribute is found, and is passed to Localizable as null.
        ArrayList<Translation> translations = null;

        String prefix = attribute + "-";
        for (int i = 0; i < input.getAttributeCount(); i++) {
            String attr = input.getAttributeName(i);

            // Any attribute named attribute + "-" + suffix is read as a translation, with the
            // suffix parsed as a language.
            if (attr.startsWith(prefix)) {
                String lng = attr.substring(prefix.length());
                String value = input.getAttributeValue(i);

                if (value != null) {
                    if (translations == null) {
                        translations = new ArrayList<Translation>();
                    }
                    translations.add(new Translation(Language.fromString(lng), value));
                }
            }
        }

        return new Localizable(original, translations);
    }
}
