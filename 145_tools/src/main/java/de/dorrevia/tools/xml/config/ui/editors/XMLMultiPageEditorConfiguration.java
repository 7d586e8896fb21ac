package de.dorrevia.tools.xml.config.ui.editors;

/**
 * Represents a set of configuration options used when initializing the XMLMultiPageEditor.
 */
public class XMLMultiPageEditorConfiguration
{
    /**
     * Should the filter control be shown?
     */
    public boolean isShowFilterControl()
    {
        return true;
    }

    /**
     * Should the node editor hint control be shown?
     */
    public boolean isShowNodeEditorHintControl()
    {
        return true;
    }

    /**
     * Should the up/down buttons  be shown which allow the ordering of a node?
     */
    public boolean isShowUpDownButtons()
    {
        // Up/down buttons are the only option off by default; contributed configurations override
        // these methods to change the layout.
        return false;
    }

    /**
     * Should the tree pane be shown?
     */
    public boolean isShowTreePane()
    {
        return  true;
    }

    /**
     * Should the general section of the node properties be expandable?
     */
    public boolean isExpandableGeneralSection()
    {
        return true;
    }
}
