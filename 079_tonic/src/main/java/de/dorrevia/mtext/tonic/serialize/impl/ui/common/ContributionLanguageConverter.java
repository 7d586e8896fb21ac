/*
 * Turns a ContributionLanguage into its toString text. It parses text back by upper-casing it and
 * looking up the enum constant of that name.
 */
package de.dorrevia.mtext.tonic.serialize.impl.ui.common;

import de.dorrevia.mtext.tonic.serialize.Converter;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.ContributionLanguage;

/**
 * Converter for a {@link ContributionLanguage}.
 */
public class ContributionLanguageConverter implements Converter<ContributionLanguage> {

    public String convert(ContributionLanguage value) throws SerializationException {
        // A null value becomes the empty string instead of an exception.
        if (value == null) return "";
        return value.toString();
    }

    public ContributionLanguage deconvert(String convertedValue) throws SerializationException {
        try {
            // Any failure is caught and yields null, including null input or an unknown name such
            // as "xyz". So the empty string written for null reads back as null.
            return ContributionLanguage.valueOf(convertedValue.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

}
