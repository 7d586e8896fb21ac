/*
 * The "DEFAULT" item: a value v becomes the line "@PJL DEFAULT v", written by PjlMetadataItem.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;

public class PjlMetadataDefaultItem extends PjlMetadataItem
{
    public static final String TYPE = "DEFAULT";

    public PjlMetadataDefaultItem(KeyMetadata metadataHandler)
    {
        super(metadataHandler, TYPE);
    }
}
