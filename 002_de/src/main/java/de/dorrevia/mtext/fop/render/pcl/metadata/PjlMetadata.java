/*
 * Describes the "pjl" metadata kind, whose keys apply only at job level, and lists the item
 * writers it offers. Six named items (COMMENT, JOB, DEFAULT, INITIALIZE, RESET and SET) each emit
 * one line of the form "@PJL <name> <value>" through PjlMetadataItem. The "raw" item instead
 * copies bytes and ends them with a line feed. Each factory is built with the TYPE constant of the
 * item it creates, so the factory and the item carry the same type string.
 */
package de.dorrevia.mtext.fop.render.pcl.metadata;

import de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadata;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItem;
import de.dorrevia.mtext.fop.render.metadata.KeyMetadataItemFactory;
import de.dorrevia.mtext.format.render.metadata.KeyHandler;

public class PjlMetadata extends KeyMetadata
{
    public static final String TYPE = "pjl";

    /**
     * Job is the only occurrence allowed here, and it matches the default returned by
     * getDefaultOccurrence; the document and page levels are not in this list.
     */
    private static final KeyHandler.Occurrence[] SUPPORTED_OCCURRENCES = new KeyHandler.Occurrence[] { OCCURRENCE_JOB };

    /**
     * The order here only sets the order of the array returned by getItemFactories; every entry
     * builds a new item on each call.
     */
    private static final KeyMetadataItemFactory[] ITEM_FACTORIES = new KeyMetadataItemFactory[] {
                new KeyMetadataItemFactory(PjlMetadataCommentItem.TYPE){
                    @Override
                    protected KeyMetadataItem newItem(KeyMetadata metadata)
                    {
                        return new PjlMetadataCommentItem(metadata);
                    }
                },
                new KeyMetadataItemFactory(PjlMetadataJobItem.TYPE){
                    @Override
                    protected KeyMetadataItem newItem(KeyMetadata metadata)
                    {
                        return new PjlMetadataJobItem(metadata);
                    }
                },
                new KeyMetadataItemFactory(PjlMetadataDefaultItem.TYPE){
                    @Override
                    protected KeyMetadataItem newItem(KeyMetadata metadata)
                    {
                        return new PjlMetadataDefaultItem(metadata);
                    }
                },
                new KeyMetadataItemFactory(PjlMetadataInitializeItem.TYPE){
                    @Override
                    protected KeyMetadataItem newItem(KeyMetadata metadata)
                    {
                        return new PjlMetadataInitializeItem(metadata);
                    }
                },
                new KeyMetadataItemFactory(PjlMetadataResetItem.TYPE){
                    @Override
                    protected KeyMetadataItem newItem(KeyMetadata metadata)
                    {
                        return new PjlMetadataResetItem(metadata);
                    }
                },
                new KeyMetadataItemFactory(PjlMetadataSetItem.TYPE){
                    @Override
                    protected KeyMetadataItem newItem(KeyMetadata metadata)
                    {
                        return new PjlMetadataSetItem(metadata);
                    }
                },
                new KeyMetadataItemFactory(PclMetadataRawItem.TYPE){
                    @Override
                    protected KeyMetadataItem newItem(KeyMetadata metadata)
                    {
                        return new PjlMetadataRawItem(metadata);
                    }
                }
    };

    public PjlMetadata(AbstractKeyHandler keyHandler)
    {
        super(keyHandler, TYPE);
    }

    protected KeyHandler.Occurrence[] getSupportedOccurrences()
    {
        return SUPPORTED_OCCURRENCES;
    }

    public KeyHandler.Occurrence getDefaultOccurrence()
    {
        return OCCURRENCE_JOB;
    }

    protected KeyMetadataItemFactory[] getItemFactories()
    {
        return ITEM_FACTORIES;
    }

}
