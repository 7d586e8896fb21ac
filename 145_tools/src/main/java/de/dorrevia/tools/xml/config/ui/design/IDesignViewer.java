package de.dorrevia.tools.xml.config.ui.design;

import de.dorrevia.tools.xml.config.ui.tree.IScopeFilterHelper;

import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  Allows interaction with the design viewer.
 */
public interface IDesignViewer
{
    /**
     * Return the tree view control of this design viewer.
     */
	Tree getTree();

	/**
	 * Return the current title.
	 */
	String getTitle();

	/**
	 *  Set this design viewer's document
	 */
	void setDocument(IDocument document);

    /**
     * Return the current selection provider for this design viewer.
     */
	ISelectionProvider getSelectionProvider();

    /**
     * Return the current tree viewer for this design viewer.
     */
	TreeViewer getTreeViewer();

    /**
     * Disables the current node values composite.
     */
	void disableCurrentNodeValuesComposite();

    /**
     * Refreshes the composite which allows the editing of the node values of  the selected node.
     */
    void refreshNodeValuesPane();

    /**
     * Removes all node editors.
     */
    void clearNodeEditors();

    /**
     * Return the current caption of this design viewer.
     */
	String getCaption();

	/**
	 * Set the current caption of this design viewer.
	 */
	String setCaption(String caption);

    /**
     * Return the current visibility of the filter panel for this design viewer.
     */
	boolean getVisibleFilter();

	/**
	 * Set the current visibility of the filter panel for this design viewer.
	 */
	void setVisibleFilter(boolean isVisible);

    /**
     * Return true if node removal is enabled for the currently selected node.
     */
	boolean isRemoveEnabled();

	/**
	 *  Creates a button widget which allows the creation of nodes of the specified type.
	 *
	 *  @param toolTip The tooltip text.
     * @param image The image of the node creation button.
     * @param caption The XML node caption.
     * @param nodeCreationConfig The nodeCreationConfig
     * @param selectionListenerCreator Listener  which is called if the button  is pressed.
	 */
	Widget createNodeCreationButton(String toolTip, Image image, String caption, Map nodeCreationConfig, SelectionListener selectionListenerCreator);

	/**
	 * Adds the specified filter scope for this design viewer.
	 */
	void addFilterScope(IScopeFilterHelper scopeFilterHelper);

    /**
     * Set the focus to the first sub node editor.  If the currently  selected element
     *  does not have a sub element an editor is created for editing the node  value.  If the
     * element does not have values the focus is not changed.
     *
     * @return True if the focus could be set, otherwise false.
     */
    boolean setFocusToFirstNodeValueEditor();

    /**
     * Set the focus to the first node editor. If the currently selected element does not have an editor the focus is not changed.
     */
	boolean setFocusToFirstNodeEditor();

    /**
     * Sets the focus to the editor of the specified node.
     *
     * @param node The node which editor should receive the focus.
     */
	boolean setFocusToNodeEditor(Node node);

    /**
     * Return the currently selected element.
     */
	Element getCurrentSelectionElement();

    /**
     * Refreshes the XML node validity indication for all nodes.
     */
	void refreshValidityIndicators();

    /**
     * Return true if this design viewer is disposed.
     */
    boolean isDisposed();

    /**
     * Dispose this design viewer.
     */
    void dispose();

    /**
     * Returns the user message text which should be displayed.  If the
     *  message text is empty no message should be displayed.
     */
    public String getMessage();

    /**
     * Returns the type of the current message which should be displayed.
     * The type is one of IMessageProvider.NONE, IMessageProvider.INFORMATION,
     * IMessageProvider.WARNING, or, IMessageProvider.ERROR to indicate
     * the severity level of the message.
     */
    public int getMessageType();

    /**
     * Sets the message which is displayed.
     *
     * @param message The message
     * @param messageType The type of the message - one of IMessageProvider.NONE, IMessageProvider.INFORMATION,
     * IMessageProvider.WARNING, or, IMessageProvider.ERROR
     */
    public void setMessage(String message, int messageType);
}
