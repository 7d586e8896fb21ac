/*
 * Provides an action, labelled from the message bundle, that clears the value of the property
 * object selected in the style tree viewer.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.actions;

import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.AbstractPropertyObject;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * This class handles a delete property value action on style elements.
 */
public class DeletePropertyValueAction extends Action {

	private TreeViewer mStyleTreeViewer;
	
	public DeletePropertyValueAction(TreeViewer styleTreeViewer) {
		mStyleTreeViewer = styleTreeViewer;
		init();
	}
	
	private void init() {
		setText(Messages.getString("StyleView.DeleteAction"));
	}
	
	@Override
	public void run() {
		// Only the first selected element counts. An empty selection or any other element type
		// leaves the action without effect.
		IStructuredSelection selection = (IStructuredSelection)mStyleTreeViewer.getSelection();
		Object firstElement = selection.getFirstElement();
		if (firstElement instanceof AbstractPropertyObject) {
			((AbstractPropertyObject)firstElement).deleteValue();
		}
	}
}
