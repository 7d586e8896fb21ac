package de.dorrevia.mtext.pclbox.paint.fonts;

import de.dorrevia.mtext.pclbox.paint.fonts.symbolset.PCLSymbolSet;

import java.io.IOException;

/**
 * Represents a PCL font that is not bound to a symbol set and therefore not ready for use.
 *
 */
public interface PCLUnboundFont {

    /**
     * Binds this unbound font to a specific symbol set so that this font can be used for drawing and printing.
     */
    PCLFontBinding bind(PCLSymbolSet symbolSet) throws IOException;

    // TODO Do we really need PCLFontBinding and what is the best name?
    interface PCLFontBinding extends PCLFont {

        /**
         * A binding joins the unbound font it came from with the symbol set passed to bind.
         */
        PCLUnboundFont getUnboundFont();

        PCLSymbolSet getSymbolSet();

    }

}
