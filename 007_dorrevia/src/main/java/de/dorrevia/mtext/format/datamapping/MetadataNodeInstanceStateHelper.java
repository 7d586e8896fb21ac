package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;

/**
 * Helper class for metadata node instances.
 */
public class MetadataNodeInstanceStateHelper {
    private MetadataNodeInstanceStateHelper() {
        
    }
    
    /**
     * Returns if the instance element containing the given node
     * is on the top level of a document either as a instance rooted at
     * the metadata root node or as a simple element node. 
     * 
     * @param instance
     * @param node
     * @return
     */
    public static boolean isTopLevel(MetadataNodeInstance instance, DataModelNode node) {
        // The node-level check counts only for single-valued MetadataNodes; multiple nodes depend
        // on the instance alone.
        return instance.isTopLevel() || (!node.isMultiple() && ((node instanceof MetadataNode) && ((MetadataNode) node).isTopLevel()));         
    }
    
    /**
     * Returns if the value of the given node can be edited via the simple editor.
     * 
     * @param node
     * @return
     */
    public static boolean isSimpleSystemNode(DataModelNode node) {
        final String nodeName = node.getName();
        // Names match case-insensitively. Any BOOLEAN node qualifies whatever its name.
        return MetadataNode.METADATA_STATE_NAME.equalsIgnoreCase(nodeName)
                || MetadataNode.METADATA_VALIDATION_STATE_NAME.equalsIgnoreCase(nodeName)
                || MetadataNode.METADATA_DEFAULT_DOCUMENT_NAME.equalsIgnoreCase(nodeName)
                || MetadataNode.METADATA_DEFAULT_DOCUMENT_DESCRIPTION.equalsIgnoreCase(nodeName)
                || MetadataNode.METADATA_EDITOR_VIOLATION_BLACKLIST_NAME.equalsIgnoreCase(nodeName)
                || MetadataNode.METADATA_DEPRECATION_NAME.equalsIgnoreCase(nodeName)
                || DataModelNode.DataModelNodeDataType.BOOLEAN.equals(node.getDataType());
    }
    
    /**
     * Returns if the given element can be edited via the generic simple editor.
     * 
     * @param element
     * @return
     */
    public static boolean canEdit(Object element) {
        if (element instanceof MetadataNodeInstance) {
            final MetadataNodeInstance instance = (MetadataNodeInstance) element;
            DataModelNode node = instance.getNode();
            if (node instanceof MetadataNode) {
                MetadataNode mdNode = (MetadataNode) node;
                // A single-valued node is editable at top level or when it can be overwritten. A
                // multiple node that is not top level also needs a UUID.
                final boolean simpleEdit = !mdNode.isMultiple()
                        && (instance.isTopLevel() || mdNode.canBeOverWritten());
                final boolean multipleEdit = mdNode.isMultiple()
                        && (instance.isTopLevel() || (instance.hasUUID() && mdNode.canBeOverWritten()));
                // System nodes pass only when they are simple. Computed nodes and nodes that
                // cannot hold a value never pass.
                return (!mdNode.isSystemNode() || isSimpleSystemNode(mdNode))
                        && mdNode.canHaveValue() && !mdNode.isComputed()
                        && (simpleEdit || multipleEdit);
            }
        }
        // Any other element, including a non-metadata instance, is not editable.
        return false;
    }
}
