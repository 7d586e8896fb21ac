/*
 * Passes GOCA drawing callbacks to FOCAUsageValidationHelper: a character-set selection becomes a
 * coded-font selection, and both character string orders, with or without a given position, become
 * printed text whose position is ignored.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.goca.AbstractGOCAHandler;

import java.awt.Point;
import java.io.IOException;

class FOCAUsageValidationHelperGOCAAdapter extends AbstractGOCAHandler {
    private final FOCAUsageValidationHelper mUsageHelper;

    FOCAUsageValidationHelperGOCAAdapter(FOCAUsageValidationHelper mUsageHelper) {
        this.mUsageHelper = mUsageHelper;
    }

    @Override
    public void setCharacterSet(Integer localID) {
        mUsageHelper.onSetCodedFont(localID);
    }

    @Override
    public void characterStringAtGivenPosition(Point position, byte[] string) throws IOException {
        mUsageHelper.onPrintText(string);
    }

    @Override
    public void characterStringAtCurrentPosition(byte[] string) throws IOException {
        mUsageHelper.onPrintText(string);
    }
}
