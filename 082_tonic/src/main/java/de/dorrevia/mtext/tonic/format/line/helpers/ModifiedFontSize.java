/*
 * A FontSize with its own millipoint value that remembers the FontSize it was derived from,
 * reachable through getOriginal.
 */
package de.dorrevia.mtext.tonic.format.line.helpers;

import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;

public class ModifiedFontSize extends FontSize {

    private final FontSize mOriginal;

    public ModifiedFontSize(final int millipoints, final FontSize original) {
        super(millipoints);
        mOriginal = original;
    }

    public FontSize getOriginal() {
        return mOriginal;
    }

}
