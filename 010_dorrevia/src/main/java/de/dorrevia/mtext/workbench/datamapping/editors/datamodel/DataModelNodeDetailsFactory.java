/*
 * Chooses the details panel for a tree node by its type. PARENT and LEAF each get their own
 * composite, and every other type falls back to EmptyDetailsComposite. All three receive the same
 * constructor arguments.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class DataModelNodeDetailsFactory {

	public static AbstractDataModelNodeDetailsComposite createDataModelNodeDetails(
			AbstractDataModelNodeDetailsComposite.DataModelNodeDetailsType type,
			Composite parent, 
			FormToolkit formToolkit,
			IDataModelEditor editor,
			TreeViewer treeViewer,
			boolean isSystemNode,
			boolean isMetadataNode) {
		// A null type makes the switch throw NullPointerException.
		switch (type) {
		case PARENT:
			return new ParentNodeDetailsComposite(parent, formToolkit, editor, treeViewer, isSystemNode, isMetadataNode);						
		case LEAF:
			return new LeafNodeDetailsComposite(parent, formToolkit, editor, treeViewer, isSystemNode, isMetadataNode);						
		default:
			return new EmptyDetailsComposite(parent, formToolkit, editor, treeViewer, isSystemNode, isMetadataNode);
		}
	}
	
}
