/*
 * Describes the "tle" metadata type, whose items become AFP tag logical elements. It reads a
 * produce-qualifier flag from its configuration, keeps it in mProduceQualifier and exposes it
 * within the package, so each TleMetadataItem copies the flag when it is constructed. Keys of this
 * type may occur per document, which is the default, or per page.
 */
package de.dorrevia.mtext.fop.render.afp.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItem;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItemFactory;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;

class TleMetadata extends KeyMetadata {

	public TleMetadata(AbstractKeyHandler handler) {
		super(handler, TYPE);
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadata#configure(de.dorrevia.mtext.fop.render.metadata.KeyMetadata, org.apache.avalon.framework.configuration.Configuration, java.lang.String, java.lang.String, java.lang.String)
	 */
	protected void configure(KeyMetadata parentConfig, Configuration cfg, String parent,
		String itemType, String parentType)
		throws ConfigurationException {
		
		// A missing attribute means true. The flag is read before super.configure, so items built
		// during or after that call already see the configured value.
		mProduceQualifier = cfg.getAttributeAsBoolean("produce-qualifier",true);
		
		super.configure(parentConfig, cfg, parent, itemType, parentType);
	}

	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadata#getDefaultOccurrence()
	 */
	public KeyHandler.Occurrence getDefaultOccurrence() {
		return OCCURRENCE_DOCUMENT;
	}
	
	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadata#getSupportedOccurrences()
	 */
	protected KeyHandler.Occurrence[] getSupportedOccurrences() {
		return SUPPORTED_OCCURRENCES;
	}
	
	/**
	 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadata#getItemFactories()
	 */
	protected KeyMetadataItemFactory[] getItemFactories() {
		return ITEM_FACTORIES;
	}

	boolean isProduceQualifier() {
		return mProduceQualifier;
	}

	/**
	 * Stays false until configure runs; an item created before then copies false.
	 */
	private boolean mProduceQualifier;

	public static final String TYPE = "tle";

	/**
	 * Document and page are the only occurrences accepted for tle keys; the same array goes to
	 * every caller, so it must not be modified.
	 */
	private static final KeyHandler.Occurrence[] SUPPORTED_OCCURRENCES = new KeyHandler.Occurrence[] {
		KeyMetadata.OCCURRENCE_DOCUMENT,
		KeyMetadata.OCCURRENCE_PAGE
	};

	private static final KeyMetadataItemFactory[] ITEM_FACTORIES = new KeyMetadataItemFactory[] {
		new KeyMetadataItemFactory() {
			/**
			 * @see de.dorrevia.mtext.fop.render.metadata.KeyMetadataItemFactory#newItem(de.dorrevia.mtext.fop.render.metadata.KeyMetadata)
			 */
			protected KeyMetadataItem newItem(KeyMetadata metadata) {
				return new TleMetadataItem(metadata);
			}
		}
	};
}
