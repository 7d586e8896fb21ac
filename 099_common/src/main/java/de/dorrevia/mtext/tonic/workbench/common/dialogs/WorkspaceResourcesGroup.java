package de.dorrevia.mtext.tonic.workbench.common.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ide.dialogs.ResourceTreeAndListGroup;

/**
 * The workspace's folders as a checkable tree and the files of the selected folder as a checkable
 * list (the IDE's ResourceTreeAndListGroup), opened with the resources of a selection checked and
 * handing back the checked files as resources. Written from its callers: no part holds it.
 */
public class WorkspaceResourcesGroup extends ResourceTreeAndListGroup {

	public WorkspaceResourcesGroup(Composite parent, Object rootObject, ITreeContentProvider treeContentProvider,
			ILabelProvider treeLabelProvider, IStructuredContentProvider listContentProvider,
			ILabelProvider listLabelProvider, int style, boolean useHeightHint) {
		super(parent, rootObject, treeContentProvider, treeLabelProvider, listContentProvider, listLabelProvider,
				style, useHeightHint);
	}

	@Override
	public void aboutToOpen() {
		super.aboutToOpen();
	}

	/**
	 * Sets the check state of the selected resources: a file is checked in the list, a folder or
	 * project with all that it holds in the tree.
	 */
	public void setSelection(IStructuredSelection selection, boolean checked) {
		if (selection == null || !checked) {
			return;
		}
		for (Object element : selection.toList()) {
			IResource resource = element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(IResource.class) : null;
			if (resource instanceof IFile) {
				initialCheckListItem(resource);
			} else if (resource instanceof IContainer) {
				initialCheckTreeItem(resource);
			}
		}
	}

	@Override
	public List<IResource> getAllCheckedListItems() {
		List<IResource> result = new ArrayList<>();
		for (Object item : super.getAllCheckedListItems()) {
			result.add((IResource) item);
		}
		return result;
	}
}
