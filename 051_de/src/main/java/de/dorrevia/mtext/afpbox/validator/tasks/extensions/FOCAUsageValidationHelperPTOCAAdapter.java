/*
 * Feeds PTOCA control-sequence callbacks into a FOCAUsageValidationHelper: a local coded-font
 * selection goes to onSetCodedFont, while transparent data, free text and repeated strings all go
 * to onPrintText, in the order the handler delivers them.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.ptoca.AbstractPTOCAHandler;

import java.io.IOException;

class FOCAUsageValidationHelperPTOCAAdapter extends AbstractPTOCAHandler {
    private final FOCAUsageValidationHelper mUsageHelper;

    FOCAUsageValidationHelperPTOCAAdapter(FOCAUsageValidationHelper aUsageHelper) {
        this.mUsageHelper = aUsageHelper;
    }

    @Override
    public void setCodedFontLocal(Integer aLID) {
        mUsageHelper.onSetCodedFont(aLID);
    }

    @Override
    public void transparentData(byte[] aData) throws IOException {
        mUsageHelper.onPrintText(aData);
    }

    @Override
    public void freeText(byte[] aData) throws IOException {
        mUsageHelper.onPrintText(aData);
    }

    /**
     * aRepeatLength is ignored, so the helper receives aString's bytes just once.
     */
    @Override
    public void repeatString(int aRepeatLength, byte[] aString) throws IOException {
        mUsageHelper.onPrintText(aString);
    }
}
