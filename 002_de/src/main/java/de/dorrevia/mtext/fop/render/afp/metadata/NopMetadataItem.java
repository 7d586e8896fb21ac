/*
 * Writes a key's value into the AFP data stream as a no-operation record, receiving the value as
 * raw bytes rather than a string.
 */
package de.dorrevia.mtext.fop.render.afp.metadata;

import de.dorrevia.mtext.fop.render.afp.AFPDocumentHandler;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataRawItem;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;

public class NopMetadataItem extends KeyMetadataRawItem {

	public NopMetadataItem(KeyMetadata metadata) {
		super(metadata, null);
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadataRawItem#getDefaultEncoding()
	 */
	protected String getDefaultEncoding() {
		// IBM500 is the charset name this item reports to KeyMetadataRawItem as its default
		// encoding.
		return "IBM500";
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadataRawItem#handle(org.apache.fop.render.intermediate.IFDocumentHandler, byte[])
	 */
	protected AFPDocumentHandler handle(IFDocumentHandler documentHandler, byte[] data)
		throws IOException {
		// The cast assumes the AFP handler; any other IFDocumentHandler fails here with a
		// ClassCastException.
		AFPDocumentHandler afpDocumentHandler = (AFPDocumentHandler)documentHandler;
		afpDocumentHandler.getResourceManager().getDataStream().createNoOperation(data);
		return afpDocumentHandler;
	}
}
