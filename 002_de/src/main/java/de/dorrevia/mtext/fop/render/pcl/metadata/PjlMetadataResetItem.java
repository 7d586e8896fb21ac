/*
 * The "RESET" item: a value v is written as the line "@PJL RESET v" by PjlMetadataItem.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;

public class PjlMetadataResetItem extends PjlMetadataItem
{
    public static final String TYPE = "RESET";

    public PjlMetadataResetItem(KeyMetadata metadataHandler)
    {
        super(metadataHandler, TYPE);
    }
}
