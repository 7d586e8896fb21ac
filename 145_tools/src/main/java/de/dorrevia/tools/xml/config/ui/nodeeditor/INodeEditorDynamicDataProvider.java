package de.dorrevia.tools.xml.config.ui.nodeeditor;

import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Node;

/**
 * Provider for dynamic data for node editors.
 * 
 */
public interface INodeEditorDynamicDataProvider {
	/**
	 * Resolves an XPath and gets the results as name value pairs.
	 * 
	 * @param xPath
	 *            XPath to resolve.
	 * @param contextXpath XPath that points to a (context) node that is used
	 * 					as context for the XPath. Can be <code>null</code>.
	 * @param defaultValue
	 *            Default value to include in resulting elements. Can be !
	 *            <code>null</code>.
	 * @return Resolved XPath name value pairs.
	 */
	public NameValuePair[] resolveXPath(String xPath, String contextXpath, String defaultValue);

	/**
	 * Sets/Clears a tooltip text for the node editor.
	 * 
	 * @param tooltipText
	 *            Tooltip text or <code>null</code> to clear the current tooltip
	 *            text.
	 */
	public void setTooltipText(String tooltipText);

	/**
	 * Gets an array of user defined java annotation errors defined for the top
	 * level element of this node editor
	 * 
	 * @param useAnnotation
	 * 			true: A node annotation must exist for this node. The annotation value has to start with prefix... Otherwise the current node editor 
	 * 			is not included into the result.
	 * 		 	false: In this case all annotations that may exist for the edited node must not start with the prefix. Beside this criteria, the current node editor
	 * 			must be not part of the result.
	 * @return Java annotation errors defined in the java code or empty array of
	 *         no such errors exist.
	 */
	public String[] getNodeAnnotationsErrors(Node node, String prefix, boolean useAnnotation);

	/**
	 * Selects a works related tree node in a problem tree view.
	 * 
	 * @param nodeToSelect
	 *            Node to select.
	 */
	public void selectTreeNode(Node nodeToSelect);

	/**
	 * Refreshes a works related problem tree view.
	 * 
	 * @param node
	 *            Node to expand to.
	 */
	public void refreshTree(Node node);

	/**
	 * Gets the IFile instance for the editor whose value provider we are.
	 * 
	 * @return IFile instance or <code>null</code> if we don't have one.
	 */
	public IFile getEditorFile();

	/**
	 * Liefert einen Nodeeditor Wert innerhalb der Editors
	 * 
	 * @param xPathExpression
	 * @return Null wenn ein fehler auftaucht bzw. der Xpath nicht gefunden
	 *         wurde
	 */
	public String getNodeEditorValue(String xPathExpression);

	/**
	 * Returns the Boolean wrapper rather than boolean, so callers must allow for null before
	 * unboxing. The inheritence flag is passed through unchanged, as in the two variants below.
	 */
	public Boolean resolveXPathBoolean(String xPath, boolean inheritence);

	/**
	 * Same inputs as resolveXPathBoolean, but the result is a single DOM node rather than a
	 * converted value.
	 */
	public Node resolveXPathAsNode(String xPath, boolean inheritence);

	/**
	 * String variant of the same lookup. Unlike getNodeEditorValue, it takes the inheritence flag.
	 */
	public String resolveXPathAsString(String xPath, boolean inheritence);

	public void format(Node node);

	/**
	 * Takes no node, unlike refreshTree and format, so it acts on every node editor of the
	 * provider at once.
	 */
	public void refreshNodeEditors();

	/**
	 * Liefert die im MTX ausgewaehlte Node
	 * @return ausgewaehlte Node
	 */
	public Node getSelectedNode();
}
