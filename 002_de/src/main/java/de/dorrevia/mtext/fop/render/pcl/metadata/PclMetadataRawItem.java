/*
 * Writes a raw key value as bytes straight to the PCL generator's output stream, with nothing
 * added before or after it.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataRawItem;
import de.dorrevia.mtext.fop.render.pcl.PCLDocumentHandler;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.pcl.PCLGenerator;

public class PclMetadataRawItem extends KeyMetadataRawItem
{
    public static final String TYPE = "raw";

    public PclMetadataRawItem(KeyMetadata metadataHandler)
    {
        super(metadataHandler, TYPE);
    }

    /**
     * The cast requires a PCLDocumentHandler; any other handler fails with a ClassCastException
     * before a byte is written.
     */
    @Override
    protected PCLDocumentHandler handle(IFDocumentHandler documentHandler, byte[] value) throws IOException
    {
        PCLDocumentHandler pcl = (PCLDocumentHandler)documentHandler;

        PCLGenerator pclGenerator = pcl.getPCLGenerator();
        pclGenerator.getOutputStream().write(value);

        return pcl;
    }

}
