package de.dorrevia.tools.xml.config.ui.editors;

import org.eclipse.jface.text.IRewriteTarget;
import org.w3c.dom.Node;

/**
 * This class allows to access functionality of the XMLMultiPageEditor.
 */
public class XMLMultiPageEditorProvider implements IXMLMultiPageEditorProvider
{
    private final XMLMultiPageEditor mEditor;

    /**
     * Creates new instance.
     */
    public XMLMultiPageEditorProvider(XMLMultiPageEditor editor)
    {
        mEditor = editor;
    }

    /**
     * Return the rewrite target for this editor.
     */
    private IRewriteTarget getRewriteTarget()
    {
        // Looked up on every call instead of cached, so it follows whatever the editor's adapter
        // currently returns.
        return (IRewriteTarget) mEditor.getAdapter(IRewriteTarget.class);
    }

    /**
     * Begin a new compound change to the associated document. Compound changes can be cancelled.
     */
    public void beginCompoundChange()
    {
        // Must be paired with endCompoundChange so the edits in between count as one change.
        getRewriteTarget().beginCompoundChange();
    }

    /**
     * End the current compound change of the associated document.
     */
    public void endCompoundChange()
    {
        getRewriteTarget().endCompoundChange();
    }

    /**
     * Returns the texts of the annotation errors which are associated to the specified node.
     *
     * @param node The node which annotation errors should be returned.
     * @param lastNodeName Optional name of a child element or attribute of the node.
     * @param isLastElementAttribute Information if lastNodeName names an attribute.
     */
    public String[] getNodeAnnotationsErrors(Node node, String lastNodeName, boolean isLastElementAttribute)
    {
        // The editor method takes the flag before the name, the reverse of this method's order;
        // the trailing true is always passed.
        String[] errors = mEditor.getNodeAnnotationsErrorsTexts(node, isLastElementAttribute, lastNodeName, true);
        return errors;
    }
}
