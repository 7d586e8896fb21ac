package org.apache.fop.fonts.awt;

import org.apache.fop.fonts.FontTriplet;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * a font that knows the FOP font triplet it was made for.
 */
public interface FontWithTriplet {

    /** @return the font triplet, or null */
    FontTriplet getFontTriplet();
}
