/*
 * Extends the shared key handler with two AFP metadata types, "tle" and "nop", so configured
 * document keys can be written as AFP tag logical elements or as no-operation records. Each type
 * is registered through a KeyMetadataFactory whose newMetadata builds the matching KeyMetadata
 * bound to the calling handler.
 */
package de.dorrevia.mtext.fop.render.afp.metadata;

import de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataFactory;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;

import org.apache.fop.render.intermediate.IFDocumentHandler;

/**
 * @see de.dorrevia.mtext.format.render.metadata.KeyHandler
 */
public class AfpKeyHandler extends AbstractKeyHandler {

	public AfpKeyHandler(IFDocumentHandler documentHandler, DocumentKeys metadata) {
		super(documentHandler, metadata);
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler#getItemFactories()
	 */
	protected KeyMetadataFactory[] getItemFactories() {
		// Passes the inherited factories and the AFP ones to joinFactories, so the inherited types
		// stay available alongside tle and nop.
		return joinFactories(super.getItemFactories(), METADATA_FACTORIES);
	}

	/**
	 * Static and shared by every handler; the factories keep no state and get the handler as an
	 * argument.
	 */
	private static final KeyMetadataFactory[] METADATA_FACTORIES = new KeyMetadataFactory[] {
		new KeyMetadataFactory(TleMetadata.TYPE) {
			/**
			 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadataFactory#newMetadata(de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler)
			 */
			public KeyMetadata newMetadata(AbstractKeyHandler handler) {
				return new TleMetadata(handler);
			}
		},
		new KeyMetadataFactory(NopMetadata.TYPE) {
			/**
			 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadataFactory#newMetadata(de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler)
			 */
			public KeyMetadata newMetadata(AbstractKeyHandler handler) {
				return new NopMetadata(handler);
			}
		}
	};
}
