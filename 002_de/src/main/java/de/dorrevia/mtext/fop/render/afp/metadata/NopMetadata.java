/*
 * Describes the "nop" metadata type: a key of this type produces NopMetadataItem entries whose
 * values go into the AFP stream as no-operation records. It defaults to document occurrence and
 * has a single item factory.
 */
package de.dorrevia.mtext.fop.render.afp.metadata;

import de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItem;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItemFactory;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;

class NopMetadata extends KeyMetadata {

	public NopMetadata(AbstractKeyHandler handler) {
		super(handler, TYPE);
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadata#getDefaultOccurrence()
	 */
	public KeyHandler.Occurrence getDefaultOccurrence() {
		// Unlike TleMetadata, this class overrides no supported-occurrence list, so only the
		// default is set here.
		return OCCURRENCE_DOCUMENT;
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadata#getItemFactories()
	 */
	protected KeyMetadataItemFactory[] getItemFactories() {
		return ITEM_FACTORIES;
	}

	public static final String TYPE = "nop";
	
	/**
	 * One stateless factory shared by all instances; each call builds a fresh item bound to the
	 * given metadata.
	 */
	private static final KeyMetadataItemFactory[] ITEM_FACTORIES = new KeyMetadataItemFactory[] {
		new KeyMetadataItemFactory() {
			/**
			 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadataItemFactory#newItem(de.dorrevia.mtext.fop.render.metadata.KeyMetadata)
			 */
			protected KeyMetadataItem newItem(KeyMetadata metadata) {
				return new NopMetadataItem(metadata);
			}
		}
	};
}
