/*
 * Subclasses FOP's TIFF document handler so TIFFDocumentHandlerMaker can create it; page content
 * starts exactly as in the base class.
 */
package de.dorrevia.mtext.fop.render.bitmap;

import org.apache.fop.render.intermediate.IFException;
import org.apache.fop.render.intermediate.IFPainter;

public class TIFFDocumentHandler extends org.apache.fop.render.bitmap.TIFFDocumentHandler {

	public TIFFDocumentHandler() {
	}

	/**
	 * @see org.apache.fop.render.intermediate.AbstractIFDocumentHandler#internalStartPageContent()
	 */
	protected IFPainter internalStartPageContent() throws IFException {
		return super.internalStartPageContent();
	}
}
