/*
 * Supplies the text and icon for entries in the search tree result viewer: folder objects show
 * their name, optionally followed by " - " and their description, with a shared open-folder icon,
 * while any other element falls back to the default JFace label behaviour.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class SearchTreeResultTreeLabelProvider extends LabelProvider
{
	private static final String FOLDER_ICON = "icons/folderopened.gif";

	public String getText(Object element)
	{
		if (element instanceof SearchTreeFolderBase)
		{
			SearchTreeFolderBase treeFolder = (SearchTreeFolderBase) element;
			StringBuilder result = new StringBuilder(treeFolder.getName());
			String desc = treeFolder.getDescription();
			// A null or empty description yields the bare name, e.g. "Invoices" rather than
			// "Invoices - ".
			if(desc != null && desc.length() > 0)
			{
				result.append(" - ");
				result.append(desc);
			}
			return result.toString();
		}
		else
			return super.getText(element);
	}

	public Image getImage(Object element)
	{
		if (element instanceof SearchTreeFolderBase)
			return SearchTreePlugin.getImage(FOLDER_ICON);
		else
			return super.getImage(element);
	}

}
