/*
 * Opens a workspace folder chooser from the editor's button and returns the choice as "mtx:/" plus
 * the folder's portable path. changePressed turns the current text into a workspace-relative path,
 * which getDirectory uses only to preselect a folder; the dialog's answer, not the old text,
 * becomes the result.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

public class DirectoryNodeEditor extends StringButtonNodeEditor
{
	private static final String MTX_PREFIX = "mtx:/";
	
	public DirectoryNodeEditor() 
	{
		super();
	}

	@Override
	protected String changePressed()
	{
		String text = getTextControl().getText();
		if (!text.isEmpty())
		{
			// First convert all "\" to "/"
			text = text.replace("\\", "/");
			// If the path starts with "mtx:/", then remove it
			if (text.startsWith(MTX_PREFIX))
				text = text.substring(MTX_PREFIX.length());
		}
		return getDirectory(text);
	}

	private String getDirectory(String startingDirectory)
	{
		IContainer initial = null;
		// Example: "mtx:/a\b" becomes "a/b" and is looked up under the workspace root; a missing
		// or non-folder match leaves the dialog without preselection, and cancelling or an empty
		// result returns null.
		IResource member = WorkspaceResourceUtils.getWorkspaceRoot().findMember(startingDirectory);
		if (member != null && member.exists() && (member instanceof IContainer))
		{
			initial = (IContainer)member;
		}
		ContainerSelectionDialog fileDialog = new ContainerSelectionDialog(getShell(), initial, false, null);
		int open = fileDialog.open();
		if (open == Window.OK)
		{
			Object[] results = fileDialog.getResult();
			if (results != null && results.length > 0)
			{
				// The result consists of one IPath Object
				return MTX_PREFIX + ((IPath)results[0]).toPortableString();
			}
		}
		return null;
	}

}
