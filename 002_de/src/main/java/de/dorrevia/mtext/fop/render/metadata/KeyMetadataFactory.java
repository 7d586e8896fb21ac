package de.dorrevia.mtext.fop.render.metadata;

/**
 * Abstract base class for <code>KeyMetadata</code>
 * <code>KeyMetadataConfigItemFactory</code> implementations (used by <code>KeyHandler</code>).
 */
public abstract class KeyMetadataFactory extends KeyMetadataConfigItemFactory<KeyMetadata, AbstractKeyHandler> {
	/**
	 * Creates a new <code>KeyMetadataFactory</code> instance
	 * with the given metadata type.
	 * @param type the metadata type of the newly create <code>KeyMetadata</code> instance.
	 */
	public KeyMetadataFactory(final String type) {
		// The type is matched against the type attribute of a <metadata> element.
		super(type);
	}

	// Inherit JavaDoc
	// Final because you may not re-implement newItem(); newMetatadata() must be implemented instead.
	@Override
	protected final KeyMetadata newItem(final AbstractKeyHandler handler) {
		// Final, so every KeyMetadata is built by newMetadata. A null returned from it still fails
		// in createItem.
		return newMetadata(handler);
	}

	/**
	 * Returns a newly created <code>KeyMetadata</code>
	 * initialized with the given <code>AbstractKeyHandler</code>.
	 * @param handler the parent handler
	 * @return a newly created <code>KeyMetadata</code>
	 */
	protected abstract KeyMetadata newMetadata(AbstractKeyHandler handler);
}
