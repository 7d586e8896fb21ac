package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.render.metadata.Configurable;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;
import de.dorrevia.mtext.format.render.metadata.KeyMetadataHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;

/**
 * One metadata element: an ordered list of items rendered together for one occurrence.
 */
public class KeyMetadata extends KeyMetadataConfig<KeyMetadataItem, KeyMetadata>
		implements Configurable, KeyMetadataHandler {
	/**
	 * The metadata occurrences supported by this metadata type.
	 * Re-implement for metadata types that only support a subset of all occurrences.
	 */
	private static final KeyHandler.Occurrence[] SUPPORTED_OCCURRENCES = {
			OCCURRENCE_JOB, OCCURRENCE_DOCUMENT, OCCURRENCE_PAGE
			};

	/** The assigned <code>KeyHandler</code>. */
	private final AbstractKeyHandler mHandler;

	/** The list of configured <code>KeyMetadataItem</code>s. */
	private final List<KeyMetadataItem> mItems;

	/** The type of metadata. */
	private final String mType;

	/**
	 * The handler is kept to reach the document handler, the current keys and the global key
	 * configuration at render time.
	 */
	public KeyMetadata(final AbstractKeyHandler handler, final String type) {
		mHandler = handler;
		mItems = new ArrayList<KeyMetadataItem>();
		mType = type;
	}

	/**
	 * Returns the associated <code>KeyHandler</code>.
	 * @return the associated <code>KeyHandler</code>.
	 */
	public AbstractKeyHandler getKeyHandler() {
		return mHandler;
	}

	// Inherit JavaDoc
	@Override
	public String getType() {
		return mType;
	}

	/**
	 * Checks if the given occurrence is supported by the metadata type.
	 * @param occurrence the occurrence to check.
	 * @return <code>true</code> if the given occurrence is supported
	 * by the metadata type, <code>false</code> otherwise.
	 */
	public boolean occurrenceSupported(final KeyHandler.Occurrence occurrence) {
		// Goes through the overridable getSupportedOccurrences, so subclasses that narrow the set
		// are honoured.
		KeyHandler.Occurrence[] occurrences = getSupportedOccurrences();
		for (KeyHandler.Occurrence supported : occurrences) {
			if (supported.equals(occurrence)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns all metadata occurrences currently supported by this
	 * metadata type.
	 * By default, <code>OCCURRENCE_JOB, OCCURRENCE_DOCUMENT</code>
	 * and <code>OCCURRENCE_PAGE</code> are supported.
	 * Re-implement this methods to restrict the set of supported occurrences.
	 * @return all metadata occurrences currently supported by this
	 * <code>KeyMetadata</code> instance.
	 */
	protected KeyHandler.Occurrence[] getSupportedOccurrences() {
		return SUPPORTED_OCCURRENCES;
	}

	/**
	 * Returns the default occurrence of this metadata item.
	 * Must be one of the supported occurrences.
	 * By default, <code>OCCURRENCE_DOCUMENT</code> is returned.
	 * @return  the default occurrence of this metadata item.
	 * @see #getSupportedOccurrences()
	 */
	public KeyHandler.Occurrence getDefaultOccurrence() {
		// The default must be in getSupportedOccurrences. Otherwise AbstractKeyHandler.addItem
		// rejects every element that leaves out the occurrence attribute.
		return OCCURRENCE_DOCUMENT;
	}

	/* (non-Javadoc)
	 * @see Configurable#configure(Configuration, String)
	 */
	@Override
	public void configure(final Configuration cfg, final String metadataType) throws ConfigurationException {
		// Each <item> child becomes a KeyMetadataItem, and the metadata type serves as the parent
		// in error messages.
		configure(this, cfg, metadataType, "item", "metadata");
	}

	/* (non-Javadoc)
	 * Returns <code>null</code>, no child item types exist.
	 * @see KeyMetadataConfig#getItemFactories()
	 */
	@Override
	protected KeyMetadataItemFactory[] getItemFactories() {
		// With no factories, the item lookup finds none, so every <item> element fails with a
		// ConfigurationException unless a subclass returns factories.
		return null;
	}

	/* (non-Javadoc)
	 * @see KeyMetadataConfig#addItem(Configuration, Configurable, String)
	 */
	@Override
	protected void addItem(final Configuration cfg, final KeyMetadataItem item, final String metadataType) {
		mItems.add(item);
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.format.render.metadata.KeyMetadataHandler#handle(de.dorrevia.mtext.format.render.metadata.KeyHandler.Occurrence)
	 */
	@Override
	public void handle(final KeyHandler.Occurrence occurrence) throws IFException {
		IFDocumentHandler documentHandler = mHandler.getDocumentHandler();
		DocumentKeys keys = mHandler.getKeys();
		// Items see the handled occurrence as the current scope. setScope returns the previous
		// scope, which the finally block restores even when an item fails.
		KeyHandler.Occurrence current = keys.setScope(occurrence);
		try {
			Iterator<KeyMetadataItem> items = mItems.iterator();
			while (items.hasNext()) {
				KeyMetadataItem item = items.next();
				try {
					item.handle(documentHandler, keys);
				} catch (IOException e) {
					// IOException is wrapped because this method may only throw IFException, and
					// the remaining items are skipped.
					throw new IFException("Error handling metadata item", e);
				}
			}
		} finally {
			keys.setScope(current);
		}
	}

	/**
	 * Returns the global key configurations.
	 * The name of the key configuration item is used as map index.
	 * @return the global key configurations
	 * @see AbstractKeyHandler#getKeyConfigs()
	 */
	public Map<String, KeyConfigItem> getKeyConfigs() {
		// Delegates, so all metadata of one handler share its single key configuration.
		return mHandler.getKeyConfigs();
	}
}
