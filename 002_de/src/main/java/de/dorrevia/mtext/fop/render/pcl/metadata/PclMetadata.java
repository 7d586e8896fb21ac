/*
 * Describes the "pcl" metadata kind. Its keys may sit at job, document or page level, default to
 * document level, and carry only raw items that copy bytes unchanged into the PCL output.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItem;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItemFactory;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;

class PclMetadata extends KeyMetadata
{
    public static final String TYPE = "pcl";

    /**
     * The order of these entries does not decide the default, because getDefaultOccurrence returns
     * the document level on its own.
     */
    private static final KeyHandler.Occurrence[] SUPPORTED_OCCURRENCES = new KeyHandler.Occurrence[] { OCCURRENCE_JOB, OCCURRENCE_DOCUMENT, OCCURRENCE_PAGE };

    /**
     * Only one item type, "raw", is offered, so no other item name has a factory under a pcl key.
     */
    private static final KeyMetadataItemFactory[] ITEM_FACTORIES = new KeyMetadataItemFactory[] {
                new KeyMetadataItemFactory(PclMetadataRawItem.TYPE){
                    @Override
                    protected KeyMetadataItem newItem(KeyMetadata metadata)
                    {
                        return new PclMetadataRawItem(metadata);
                    }
                }
    };

    public PclMetadata(AbstractKeyHandler keyHandler)
    {
        super(keyHandler, TYPE);
    }

    protected KeyHandler.Occurrence[] getSupportedOccurrences()
    {
        return SUPPORTED_OCCURRENCES;
    }

    public KeyHandler.Occurrence getDefaultOccurrence()
    {
        return OCCURRENCE_DOCUMENT;
    }

    protected KeyMetadataItemFactory[] getItemFactories()
    {
        return ITEM_FACTORIES;
    }

}
