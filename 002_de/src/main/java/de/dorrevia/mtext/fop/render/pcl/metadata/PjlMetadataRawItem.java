/*
 * Copies a raw key value as bytes into the PCL generator's output stream and then writes a single
 * line feed. Raw PJL text therefore ends its line the same way the "@PJL" lines from
 * PjlMetadataItem do.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataRawItem;
import de.dorrevia.mtext.fop.render.pcl.PCLDocumentHandler;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.pcl.PCLGenerator;

public class PjlMetadataRawItem extends KeyMetadataRawItem
{
    public static final String TYPE = "raw";

    public PjlMetadataRawItem(KeyMetadata metadataHandler)
    {
        // PclMetadataRawItem.TYPE holds the same string as this class's own TYPE, "raw".
        super(metadataHandler, PclMetadataRawItem.TYPE);
    }

    @Override
    protected IFDocumentHandler handle(IFDocumentHandler documentHandler, byte[] value) throws IOException
    {
        PCLDocumentHandler pcl = (PCLDocumentHandler)documentHandler;

        PCLGenerator pclGenerator = pcl.getPCLGenerator();
        pclGenerator.getOutputStream().write(value);
        pclGenerator.getOutputStream().write('\n');

        return pcl;
    }

}
