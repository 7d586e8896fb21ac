package de.dorrevia.tools.xml.config.ui.editors;

import org.w3c.dom.Node;

/**
 * This interface allows to access functionality of the XMLMultiPageEditor.
 */
public interface IXMLMultiPageEditorProvider
{
    /**
     * Begin a new compound change to the associated document. Compound changes can be cancelled.
     */
    void beginCompoundChange();

    /**
     * End the current compound change of the associated document.
     */
    void endCompoundChange();

    /**
     * Returns the texts of the annotation errors which are associated to the specified node.
     *
     * @param node The node which annotation errors should be returned.
     * @param lastNodeName Optional name of a child element or attribute of the node.
     * @param isLastElementAttribute Information if lastNodeName names an attribute.
     */
    String[] getNodeAnnotationsErrors(Node node, String lastNodeName, boolean isLastElementAttribute);
}
