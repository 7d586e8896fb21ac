/*
 * Holds one entry of the font map built by AFPPaintFontMapUtil: the coded font to paint with and
 * its character rotation. Two values are equal only when the classes match exactly and both fields
 * are equal, and hashCode uses the same two fields, so equal values hash alike.
 */
package de.dorrevia.mtext.afpbox.paint.fontmap;

import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont;

import java.util.Objects;

public final class AFPPaintFontMapValue {

    public AFPPaintCodedFont mCodedFont;
    public AFPRotation mCharacterRotation;

    public AFPPaintFontMapValue(final AFPPaintCodedFont codedFont, final AFPRotation characterRotation) {
        super();
        mCodedFont = codedFont;
        mCharacterRotation = characterRotation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mCodedFont, mCharacterRotation);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final AFPPaintFontMapValue other = (AFPPaintFontMapValue) obj;
        if (Objects.equals(mCodedFont, other.mCodedFont) && Objects.equals(mCharacterRotation, other.mCharacterRotation)) {
            return true;
        }
        return false;
    }
}
