/*
 * The "JOB" item. Its handle override only delegates to PjlMetadataItem, so a value v yields the
 * line "@PJL JOB v" and the same handler is returned.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.pcl.PCLDocumentHandler;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;

public class PjlMetadataJobItem extends PjlMetadataItem
{
    public static final String TYPE = "JOB";

    public PjlMetadataJobItem(KeyMetadata metadataHandler)
    {
        super(metadataHandler, TYPE);
    }

    /**
     * Overrides handle without changing the result, keeping the PCLDocumentHandler return type of
     * the base method.
     */
    @Override
    protected PCLDocumentHandler handle(IFDocumentHandler documentHandler, String value) throws IOException
    {
        PCLDocumentHandler pcl = super.handle(documentHandler, value);
        return pcl;
    }

}
