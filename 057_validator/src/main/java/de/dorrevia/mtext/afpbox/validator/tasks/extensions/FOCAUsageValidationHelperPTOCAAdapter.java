/*
 * Passes PTOCA control-sequence callbacks to FOCAUsageValidationHelper: a local coded-font
 * selection selects the font, and transparent data, free text and repeated strings are each
 * checked as printed text.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.ptoca.AbstractPTOCAHandler;

import java.io.IOException;

class FOCAUsageValidationHelperPTOCAAdapter extends AbstractPTOCAHandler {
    private final FOCAUsageValidationHelper mUsageHelper;

    FOCAUsageValidationHelperPTOCAAdapter(FOCAUsageValidationHelper focaUsageValidationHelper) {
        this.mUsageHelper = focaUsageValidationHelper;
    }

    @Override
    public void setCodedFontLocal(Integer lid) {
        mUsageHelper.onSetCodedFont(lid);
    }

    @Override
    public void transparentData(byte[] text) throws IOException {
        mUsageHelper.onPrintText(text);
    }

    @Override
    public void freeText(byte[] text) throws IOException {
        mUsageHelper.onPrintText(text);
    }

    @Override
    public void repeatString(int repeatLength, byte[] text) throws IOException {
        // repeatLength is not used; the repeated bytes are checked only once, since repeating them
        // adds no new characters.
        mUsageHelper.onPrintText(text);
    }

}
