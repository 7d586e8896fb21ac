/*
 * The "COMMENT" item: a value v is written as the line "@PJL COMMENT v" by PjlMetadataItem.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;

public class PjlMetadataCommentItem extends PjlMetadataItem
{
    public static final String TYPE = "COMMENT";

    public PjlMetadataCommentItem(KeyMetadata metadataHandler)
    {
        super(metadataHandler, TYPE);
    }
}
