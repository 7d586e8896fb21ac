/*
 * Supplies description data for metadata node instances, preferring an instance's own origin
 * resource name and otherwise falling back to the base helper.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;

public class MetadataNodeInstanceDescriptionHelper extends DataModelNodeDescriptionHelper
{
    public MetadataNodeInstanceDescriptionHelper(IDataModelNodeHolder instance)
    {
        super(instance);
    }

    @Override
    public DocumentName getOriginResourceName()
    {
        if (mInstance instanceof MetadataNodeInstance)
        {
            DocumentName document = ((MetadataNodeInstance) mInstance).getOriginResourceName();
            if (document != null)
            {
                return document;
            }
        }
        return super.getOriginResourceName();
    }

    /**
     * True only for a MetadataNodeInstance whose node has no list validation and is not a system
     * node; the cast requires that instance's node to be a MetadataNode.
     */
    public static boolean hasInstanceDescription(IDataModelNodeHolder node)
    {
        if ((node instanceof MetadataNodeInstance) &&
            !node.getNode().getValidation().isListValidation() &&
            !((MetadataNode)node.getNode()).isSystemNode())
        {
            return true;
        }
        return false;
    }
}
