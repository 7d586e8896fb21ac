/*
 * Writes one PJL command line for a string key value, building it from the item's type name, so
 * subclasses only supply that name.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItem;
import de.dorrevia.mtext.fop.render.pcl.PCLDocumentHandler;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.apache.fop.render.pcl.PCLGenerator;

public class PjlMetadataItem extends KeyMetadataItem
{

    public PjlMetadataItem(KeyMetadata metadataHandler, String type)
    {
        super(metadataHandler, type);
    }

    @Override
    protected PCLDocumentHandler handle(IFDocumentHandler documentHandler, String value) throws IOException
    {
        PCLDocumentHandler pcl = (PCLDocumentHandler)documentHandler;

        PCLGenerator pclGenerator = pcl.getPCLGenerator();
        // For type SET and value RESOLUTION=600, this writes "@PJL SET RESOLUTION=600" followed by
        // a line feed through the generator's text output.
        pclGenerator.writeText("@PJL " + getType() + ' ' + value + '\n');

        return pcl;
    }

}
