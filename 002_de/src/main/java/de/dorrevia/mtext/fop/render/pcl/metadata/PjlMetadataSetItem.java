/*
 * The "SET" item: a value v is written as the line "@PJL SET v" by PjlMetadataItem.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;

public class PjlMetadataSetItem extends PjlMetadataItem
{
    public static final String TYPE = "SET";

    public PjlMetadataSetItem(KeyMetadata metadataHandler)
    {
        super(metadataHandler, TYPE);
    }
}
