package de.dorrevia.mtext.format;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;

/**
 * Context allowing access to information needed for rendering barcodes.
 */
public interface BarcodeContext {

    /**
     * Returns the resolver for barcode images defined by images inside documents.
     * @return the barcode image resolver
     */
    BarcodeImageResolver getBarcodeResolver();
    
    /**
     * Return the barcode engine to be used for the document.
     * @return the engine, may be null which indicates the default engine should be used.
     */
    BarcodeEngine getBarcodeEngine();
}
