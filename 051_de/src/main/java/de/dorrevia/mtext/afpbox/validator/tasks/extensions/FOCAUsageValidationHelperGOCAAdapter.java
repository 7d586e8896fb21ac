/*
 * Forwards GOCA drawing-order callbacks to a FOCAUsageValidationHelper: a character-set selection
 * goes to onSetCodedFont, and each character string goes to onPrintText, in the order the handler
 * receives them.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.goca.AbstractGOCAHandler;

import java.awt.Point;
import java.io.IOException;

class FOCAUsageValidationHelperGOCAAdapter extends AbstractGOCAHandler {
    private final FOCAUsageValidationHelper mUsageHelper;

    FOCAUsageValidationHelperGOCAAdapter(FOCAUsageValidationHelper aUsageHelper) {
        this.mUsageHelper = aUsageHelper;
    }

    @Override
    public void setCharacterSet(Integer aLID) {
        mUsageHelper.onSetCodedFont(aLID);
    }

    /**
     * The position is dropped; only the code point bytes reach the helper, just as for strings at
     * the current position.
     */
    public void characterStringAtGivenPosition(Point aPosition, byte[] aCodePointData)
            throws IOException {
        mUsageHelper.onPrintText(aCodePointData);
    }

    public void characterStringAtCurrentPosition(byte[] aCodePointData) throws IOException {
        mUsageHelper.onPrintText(aCodePointData);
    }
}
