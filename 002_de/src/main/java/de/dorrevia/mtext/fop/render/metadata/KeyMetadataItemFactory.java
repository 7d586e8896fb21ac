package de.dorrevia.mtext.fop.render.metadata;

/**
 * Abstract base class for <code>KeyMetadataItem</code>
 * <code>KeyMetadataConfigItemFactory</code> implementations (used by <code>KeyMetadata</code>).
 */
public abstract class KeyMetadataItemFactory extends KeyMetadataConfigItemFactory<KeyMetadataItem, KeyMetadata> {
	/**
	 * Creates a new <code>KeyMetadataItemFactory</code> instance
	 * used as default factory for items without a type.
	 * @see #KeyMetadataItemFactory(String)
	 */
	public KeyMetadataItemFactory() {
		// A null type makes this the default factory, so <item> elements may omit their type when
		// a KeyMetadata subclass returns such a factory.
		this(null);
	}

	/**
	 * Creates a new <code>KeyMetadataItemFactory</code> instance
	 * with the given metadata type.
	 * @param type the metadata type of the newly create <code>KeyMetadataItem</code> instance.
	 */
	public KeyMetadataItemFactory(final String type) {
		super(type);
	}

	// Inherit Javadoc.
	// Narrows the return type to KeyMetadataItem.
	@Override
	protected abstract KeyMetadataItem newItem(KeyMetadata parent);
}
