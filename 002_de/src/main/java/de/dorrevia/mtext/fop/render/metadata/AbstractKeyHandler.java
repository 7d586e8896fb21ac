package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.render.metadata.Configurable;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;
import de.dorrevia.mtext.format.render.metadata.KeyMetadataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.intermediate.IFException;

/**
 * Base implementation of a <code>KeyHandler</code>.
 * Dispatches the configured <code>KeyMetadata</code> handlers per occurrence.
 */
public class AbstractKeyHandler extends KeyMetadataConfig<KeyMetadata, AbstractKeyHandler> implements KeyHandler {
	/** The <code>KeyMetadata</code> factories supported by the handler. */
	private static final KeyMetadataFactory[] METADATA_FACTORIES = new KeyMetadataFactory[] {};

	/** The metadata occurrences supported by this handler implementation. */
	private static final Occurrence[] SUPPORTED_OCCURRENCES = {
		KeyMetadata.OCCURRENCE_JOB,
		KeyMetadata.OCCURRENCE_DOCUMENT,
		KeyMetadata.OCCURRENCE_GROUP,
		KeyMetadata.OCCURRENCE_PAGE
	};

	/** The global key configuration. */
	private final KeyConfig mKeyConfig;

	/** The currently active document handler. */
	private final IFDocumentHandler mDocumentHandler;

	/** The mapping metadata occurrence -> list of <code>KeyMetadata</code> handlers. */
	private final HashMap<Occurrence, List<KeyMetadataHandler>> mHandlers;

	/** The key values currently set in the document. @see #getKeys() */
	private DocumentKeys mKeys;

	/**
	 * Creates a new <code>AbstractKeyHandler</code> for operation
	 * within the given <code>IFDocumentHandler</code>.
	 * @param documentHandler the active document handler
	 * @param keys the key values currently set in the document
	 */
	public AbstractKeyHandler(IFDocumentHandler documentHandler, DocumentKeys keys) {
		mDocumentHandler = documentHandler;
		mKeys = keys;
		mKeyConfig = new KeyConfig();
		mHandlers = new HashMap<Occurrence, List<KeyMetadataHandler>>();
		// Every supported occurrence gets an empty handler list up front, and addItem rejects any
		// occurrence without a list. This overridable method runs inside the constructor, so an
		// override must not depend on subclass fields, which are not yet initialised.
		Occurrence[] occurrences = getSupportedOccurrences();
		for (Occurrence occurrence : occurrences) {
			mHandlers.put(occurrence, new ArrayList<KeyMetadataHandler>());
		}
	}

	/* (non-Javadoc)
	 * @see KeyMetadataConfig#getItemFactories()
	 */
	@Override
	protected KeyMetadataFactory[] getItemFactories() {
		// The array is empty, so this handler has no metadata factory. Every configured metadata
		// element fails with an unsupported-type ConfigurationException unless a subclass supplies
		// factories.
		return METADATA_FACTORIES;
	}

	/**
	 * Returns all metadata occurrences currently supported by this
	 * <code>KeyHandler</code> implementation.
	 * By default, <code>OCCURRENCE_JOB, OCCURRENCE_DOCUMENT, OCCURRENCE_PAGE</code>
	 * and <code>OCCURRENCE_GROUP</code> are supported.
	 * You can override this methods to restrict the set of supported occurrences.
	 * @return all metadata occurrences currently supported by this
	 * <code>KeyHandler</code> implementation.
	 */
	protected Occurrence[] getSupportedOccurrences() {
		return SUPPORTED_OCCURRENCES;
	}

	@Override
	public void configure(final Configuration cfg, final String destination) throws ConfigurationException {
		// Each <metadata> child becomes a KeyMetadata through the factory matching its type. The
		// destination is passed on as the parent in error messages and to addItem.
		configure(this, cfg, destination, "metadata", "destination");
	}

	// Inherit JavaDoc
	@Override
	protected void addItem(final Configuration cfg, final KeyMetadata metadata, final String destination) throws ConfigurationException {
		// Without an occurrence attribute, the metadata type's default occurrence is used. The
		// metadata type must accept the occurrence first, then this handler must have a list for
		// it.
		Occurrence occurrence = new Occurrence(cfg.getAttribute("occurrence", metadata.getDefaultOccurrence().getId()));
		if (! metadata.occurrenceSupported(occurrence)) {
			throw new ConfigurationException("The occurrence '" + occurrence + "' not supported for the metadata type '" + metadata.getType() + "'.");
		}

		// Only supported occurrences are pre-filled. getMetadataHandlers may add further empty
		// lists, which then also pass this check.
		List<KeyMetadataHandler> list = mHandlers.get(occurrence);
		if (null == list) {
			throw new ConfigurationException("The metadata occurrence '" + occurrence
					+ "' not supported for destination '" + destination + "'.");
		}
		// Handlers of one occurrence run in the order their elements appear in the configuration.
		list.add(metadata);
	}

	/**
	 * Returns the global key configuration items.
	 * @return the global key configuration items
	 */
	public Configurable getKeysConfig() {
		return mKeyConfig;
	}

	// Inherit JavaDoc
	@Override
	public Iterator<KeyMetadataHandler> getMetadataHandlers(final Occurrence occurrence) {
		// An occurrence without a list gets an empty list stored, so callers never receive null
		// and handle() does nothing for it.
		List<KeyMetadataHandler> handlers = mHandlers.get(occurrence);
		if (handlers == null) {
			mHandlers.put(occurrence, handlers = new ArrayList<KeyMetadataHandler>());
		}
		return handlers.iterator();
	}

	/**
	 * Returns the global key configurations.
	 * The name of the key configuration item is used as map index.
	 * @return the global key configurations
	 */
	public Map<String, KeyConfigItem> getKeyConfigs() {
		return mKeyConfig.getItems();
	}

	// Inherit JavaDoc
	@Override
	public void handle(final Occurrence occurrence) throws IFException {
		// Handlers run in configuration order, and the first IFException skips the remaining ones.
		Iterator<KeyMetadataHandler> handlers = getMetadataHandlers(occurrence);
		while (handlers.hasNext()) {
			KeyMetadataHandler handler = handlers.next();
			handler.handle(occurrence);
		}
	}

	/**
	 * The scope is read from the current DocumentKeys, so it follows setKeys and any scope a
	 * running KeyMetadata.handle has set temporarily.
	 */
	public Occurrence getCurrentScope() {
		return mKeys.getScope();
	}

	/**
	 * Returns the currently active document handler.
	 * @return the currently active document handler
	 */
	public IFDocumentHandler getDocumentHandler() {
		return mDocumentHandler;
	}

	/**
	 * Returns the key values currently set in the document.
	 * @return the key values currently set in the document
	 */
	public DocumentKeys getKeys() {
		return mKeys;
	}

	/**
	 * Sets the key value currently set in the document.
	 * @param keys the key value currently set in the document
	 */
	public void setKeys(final DocumentKeys keys) {
		// Metadata handlers fetch the keys through getKeys on every handle call, so a replacement
		// takes effect at the next occurrence.
		mKeys = keys;
	}
}
