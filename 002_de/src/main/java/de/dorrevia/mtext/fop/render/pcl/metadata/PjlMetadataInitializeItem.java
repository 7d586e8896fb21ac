/*
 * The "INITIALIZE" item: a value v is written as "@PJL INITIALIZE v" plus a line feed, via
 * PjlMetadataItem.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;

public class PjlMetadataInitializeItem extends PjlMetadataItem
{
    public static final String TYPE = "INITIALIZE";

    public PjlMetadataInitializeItem(KeyMetadata metadataHandler)
    {
        super(metadataHandler, TYPE);
    }
}
