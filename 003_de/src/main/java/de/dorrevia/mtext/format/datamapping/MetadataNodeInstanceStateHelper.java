/*
 * Static checks on metadata node instances and their nodes, deciding top-level status, which
 * system nodes count as simple, and whether an element may be edited.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;

/**
 * Providing a central location to check the state of a MetadataNodeInstance.
 *
 */
public class MetadataNodeInstanceStateHelper
{
    private MetadataNodeInstanceStateHelper()
    {
    }

    /**
     * An instance counts as top level through its own flag, or, for a single-valued MetadataNode,
     * through the node's flag; for multiple nodes only the instance's flag matters.
     */
    public static boolean isTopLevel(MetadataNodeInstance instance, DataModelNode node)
    {
        if (instance.isTopLevel())
        {
            return true;
        }
        if (!node.isMultiple() && (node instanceof MetadataNode) &&
            ((MetadataNode) node).isTopLevel())
        {
            return true;
        }
        return false;
    }

    /**
     * Names are compared case-insensitively against the fixed system names, and any BOOLEAN node
     * qualifies whatever its name.
     */
    public static boolean isSimpleSystemNode(DataModelNode node)
    {
        String nodeName = node.getName();
        if (MetadataNode.METADATA_STATE_NAME.equalsIgnoreCase(nodeName) ||
            MetadataNode.METADATA_VALIDATION_STATE_NAME.equalsIgnoreCase(nodeName) ||
            MetadataNode.METADATA_DEFAULT_DOCUMENT_NAME.equalsIgnoreCase(nodeName) ||
            MetadataNode.METADATA_DEFAULT_DOCUMENT_DESCRIPTION.equalsIgnoreCase(nodeName) ||
            MetadataNode.METADATA_EDITOR_VIOLATION_BLACKLIST_NAME.equalsIgnoreCase(nodeName) ||
            MetadataNode.METADATA_DEPRECATION_NAME.equalsIgnoreCase(nodeName) ||
            DataModelNode.DataModelNodeDataType.BOOLEAN.equals(node.getDataType()))
        {
            return true;
        }
        return false;
    }

    public static boolean canEdit(Object element)
    {
        if (element instanceof MetadataNodeInstance)
        {
            MetadataNodeInstance instance = (MetadataNodeInstance) element;
            DataModelNode node = instance.getNode();
            if (node instanceof MetadataNode)
            {
                MetadataNode metadataNode = (MetadataNode) node;
                // A single-valued node needs the instance at top level or an overwritable node;
                // below top level a multiple node also needs the instance to have a UUID.
                boolean simpleEdit =
                    !metadataNode.isMultiple() &&
                        (instance.isTopLevel() || metadataNode.canBeOverWritten());
                boolean multipleEdit =
                    metadataNode.isMultiple() &&
                        (instance.isTopLevel() || (instance.hasUUID() && metadataNode
                            .canBeOverWritten()));
                // Only non-system or simple system nodes qualify, and the node must accept a value
                // and not be computed; anything that is not a MetadataNodeInstance over a
                // MetadataNode is never editable.
                if ((!metadataNode.isSystemNode() || isSimpleSystemNode(metadataNode)) &&
                    metadataNode.canHaveValue() && !metadataNode.isComputed() &&
                    (simpleEdit || multipleEdit))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
