/*
 * Registers the "pjl" and "pcl" metadata kinds alongside whatever factories the base key handler
 * already supplies. Each factory is tied to a type string and, when asked, builds a metadata
 * object bound to the handler passed in. Those objects in turn write key values into the PCL
 * output of the document handler given to the constructor.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataFactory;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;

import org.apache.fop.render.intermediate.IFDocumentHandler;

public class PclKeyHandler extends AbstractKeyHandler
{
    /**
     * Static and shared by every instance; each call to newMetadata builds a fresh metadata
     * object, so no per-handler state is kept here.
     */
    private static final KeyMetadataFactory[] METADATA_FACTORIES = new KeyMetadataFactory[] {
                new KeyMetadataFactory(PjlMetadata.TYPE)
                {
                    @Override
                    public KeyMetadata newMetadata(AbstractKeyHandler keyHandler)
                    {
                        return new PjlMetadata(keyHandler);
                    }
                },
                new KeyMetadataFactory(PclMetadata.TYPE)
                {
                    @Override
                    public KeyMetadata newMetadata(AbstractKeyHandler keyHandler)
                    {
                        return new PclMetadata(keyHandler);
                    }
                }
            };

    public PclKeyHandler(final IFDocumentHandler documentHandler, final DocumentKeys keyDefinitions)
    {
        super(documentHandler, keyDefinitions);
    }

    @Override
    protected KeyMetadataFactory[] getItemFactories()
    {
        return joinFactories(super.getItemFactories(), METADATA_FACTORIES);
    }

}
