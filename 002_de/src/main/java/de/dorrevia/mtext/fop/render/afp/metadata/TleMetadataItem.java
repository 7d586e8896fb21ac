/*
 * Turns a key value into an AFP tag logical element, using the name and optional encoding from the
 * item's configuration and the qualifier flag of its TleMetadata.
 */
package de.dorrevia.mtext.fop.render.afp.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.fop.render.afp.AFPDocumentHandler;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItem;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;

public class TleMetadataItem extends KeyMetadataItem {

	public TleMetadataItem(KeyMetadata metadata) {
		super(metadata, null);

		// The cast requires a TleMetadata. The flag is copied once, so this item does not see
		// later changes on the metadata.
		mProduceQualifier = ((TleMetadata)metadata).isProduceQualifier();
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadataItem#configure(org.apache.avalon.framework.configuration.Configuration, java.lang.String)
	 */
	public void configure(Configuration cfg, String type) throws ConfigurationException {
		super.configure(cfg, type);
		// With no default given, Avalon's getAttribute throws ConfigurationException when name is
		// absent, so name is mandatory; encoding may stay null.
		mName = cfg.getAttribute("name");
		mEncoding = cfg.getAttribute("encoding",null);
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadataItem#handle(org.apache.fop.render.intermediate.IFDocumentHandler, java.lang.String)
	 */
	protected AFPDocumentHandler handle(IFDocumentHandler documentHandler, String value)
		throws IOException {
		// Any handler other than AFPDocumentHandler fails here with a ClassCastException.
		AFPDocumentHandler afpDocumentHandler = (AFPDocumentHandler)documentHandler;
		afpDocumentHandler.getResourceManager().getDataStream().createTagLogicalElement(mName, value, mEncoding, mProduceQualifier);
		return afpDocumentHandler;
	}

	private String mName = null, mEncoding = null;
	private boolean mProduceQualifier;
}
