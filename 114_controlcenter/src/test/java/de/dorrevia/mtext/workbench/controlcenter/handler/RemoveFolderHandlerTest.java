/*
 * Drives RemoveFolderHandler.execute with its view, folder list, question dialog and deletion
 * overridden. Each delete, selection and refresh call is recorded in one list so the test can
 * check their order.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.workbench.controlcenter.views.FolderView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.IWorkbenchPart;
import org.junit.jupiter.api.Test;

/**
 * Remove a folder: the handler selects the removed folder's parent before the folder tree is
 * refreshed, so the refresh (which keeps the tree's selection) does not hand the deleted folder on
 * to the documents view.
 */
class RemoveFolderHandlerTest
{
	@Test
	void theParentIsSelectedBeforeTheFolderTreeIsRefreshed() throws Exception
	{
		AbstractFolder parent = folder(null);
		AbstractFolder removed = folder(parent);
		List<Object> calls = new ArrayList<>();
		FolderView view = new FolderView()
		{
			@Override
			public void setSelectedFolder(Object folder)
			{
				calls.add(folder);
			}

			@Override
			public void refreshFolderTree(boolean documents, boolean projects, boolean contentHub)
			{
				calls.add("refresh");
			}
		};
		new RemoveFolderHandler()
		{
			@Override
			protected FolderView getActiveFolderView()
			{
				return view;
			}

			@Override
			protected List<AbstractFolder> getFoldersToDelete()
			{
				return List.of(removed);
			}

			@Override
			protected boolean getQuestionDialog(IWorkbenchPart part, List<AbstractFolder> folders)
			{
				// The question override answers true, so the deletion goes ahead without a dialog.
				return true;
			}

			@Override
			protected void deleteSelected(IWorkbenchPart part, AbstractFolder folder, boolean last)
			{
				calls.add("delete");
			}
		}.execute(null);
		assertEquals(List.of("delete", parent, "refresh"), calls);
	}

	private static AbstractFolder folder(AbstractFolder parent)
	{
		// Proxy.newProxyInstance can only implement interfaces, so each folder is a dynamic proxy
		// whose other methods return null.
		return (AbstractFolder) Proxy.newProxyInstance(AbstractFolder.class.getClassLoader(), new Class<?>[] { AbstractFolder.class },
				(proxy, method, args) -> switch (method.getName())
				{
					case "getParentFolder" -> parent;
					// Identity equals and hashCode let assertEquals match the recorded parent;
					// returning null for them would fail when unboxed.
					case "equals" -> proxy == args[0];
					case "hashCode" -> System.identityHashCode(proxy);
					// Gives the two folders readable names in a failed assertion's message.
					case "toString" -> parent == null ? "parent" : "removed";
					default -> null;
				});
	}
}
