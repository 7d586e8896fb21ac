/*
 * Wraps character-definition lookup on a PCLFont so callers deal only with FOP's unchecked
 * FontRuntimeException. One method converts the lookup's IOException, and the other also treats a
 * null result as a missing codepoint.
 */
package de.dorrevia.mtext.format.extensions.pcl.pclbox.fonts;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.descriptor.PCLFontDescriptor;

import java.io.IOException;

import org.apache.fop.fonts.exceptions.FontRuntimeException;

public class PCLFontFOPUtils {
    private PCLFontFOPUtils() {
    }

    /**
     * Delegates to getCharacterDefinition, so an IOException also surfaces as
     * FontRuntimeException. The message names the codepoint in decimal and the descriptor's font
     * name.
     */
    public static PCLFont.PCLCharacterDefinition needCharacterDefinition(PCLFont pclFont, int codepoint) {
        PCLFont.PCLCharacterDefinition characterDefinition = getCharacterDefinition(pclFont, codepoint);

        if (characterDefinition == null) {
            PCLFontDescriptor fontDescriptor = pclFont.getFontDescriptor();
            throw new FontRuntimeException(String.format("Missing codepoint %s in font %s.", codepoint, fontDescriptor.mFontName));
        }

        return characterDefinition;
    }

    public static PCLFont.PCLCharacterDefinition getCharacterDefinition(PCLFont pclFont, int codepoint) {
        final PCLFont.PCLCharacterDefinition characterDefinition;

        try {
            characterDefinition = pclFont.getCharacterDefinition(codepoint);
        } catch (IOException e) {
            // The IOException is kept as the cause. A null definition is not an error here and is
            // returned unchanged.
            throw new FontRuntimeException(e.getMessage(), e);
        }

        return characterDefinition;
    }
}
