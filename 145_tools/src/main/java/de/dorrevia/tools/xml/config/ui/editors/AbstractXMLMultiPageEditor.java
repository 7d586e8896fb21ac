package de.dorrevia.tools.xml.config.ui.editors;

import de.dorrevia.tools.xml.config.ui.texteditor.XMLTextEditor;

import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Edits a configuration XML file with a multi page editor.
 */
public abstract class AbstractXMLMultiPageEditor extends MultiPageEditorPart implements IResourceChangeListener
{
	/**
	 * Gets an action registered with this editor.
	 *
	 * @param actionID The id of the action, typically a workbench action id
	 * 
	 * @return The action in question or null.
	 */
	public abstract IAction getTreeAction(String actionID);

    /**
     * Returns the text editor which is displayed on the second pane.
     */
	public abstract XMLTextEditor getTextEditor();
}
