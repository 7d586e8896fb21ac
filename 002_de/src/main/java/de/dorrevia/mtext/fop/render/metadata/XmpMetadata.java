package de.dorrevia.mtext.fop.render.metadata;

import de.dorrevia.mtext.format.render.metadata.KeyHandler;

/**
 * The enhanced reader and holder of XMP
 * metadata, specified in the <code>xmp</code> configuration item.<br/>
 * It is used as a transparent indirection (because no further configuration is needed) to the one
 * metadata item {@link XmpMetadataItem XmpMetadataItem} holding the whole rebuilt XMP information.
 */
class XmpMetadata extends KeyMetadata
{
    /**
     * Key under which XmpKeyHandler registers this metadata.
     */
    public static final String TYPE = "xmp";

    /** The factory for the {@link XmpMetadataItem} XMP metadata declaration parser. */
    private static final KeyMetadataItemFactory[] ITEM_FACTORIES =
    {
        new KeyMetadataItemFactory(null)
        {
            /**
             * Return a new non-null implementation of the {@link XmpMetadataItem} meta key metadata item.
             *
             * @param metadata the parent metadata
             * @return a new data instance for the current metadata
             */
            @Override
            protected KeyMetadataItem newItem(KeyMetadata metadata)
            {
                // One XmpMetadataItem per call; it holds the whole XMP tree.
                return new XmpMetadataItem(metadata);
            }
        }
    };

    /**
     * Constructs the XMP metadata.
     *
     * <p>As defined intermediate format specific type {@link KeyMetadata#OCCURRENCE_JOB Per job} on {@link #getDefaultOccurrence()}.</p>
     *
     * @param handler the handler for the metadata
     */
    public XmpMetadata(AbstractKeyHandler handler)
    {
        super(handler, TYPE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected KeyMetadataItemFactory[] getItemFactories()
    {
        return ITEM_FACTORIES;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public KeyHandler.Occurrence getDefaultOccurrence()
    {
        // The XMP block is handled once per job, not per document.
        return OCCURRENCE_JOB;
    }
}
