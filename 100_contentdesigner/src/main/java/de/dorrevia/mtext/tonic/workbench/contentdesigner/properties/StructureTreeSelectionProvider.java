/*
 * Reports the structure tree's current selection to the properties machinery as a
 * StructureTreePropertiesSelection made of model objects. The superclass is handed the tree
 * control and the page panel.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public class StructureTreeSelectionProvider extends FocusedControlSelectionProvider
{
	private final TreeViewer mTreeViewer;

	public StructureTreeSelectionProvider( TreeViewer treeViewer, ContentDesignerPage.PagePanel pagePanel )
	{
		super( treeViewer.getTree(), pagePanel );
		mTreeViewer = treeViewer;
	}

	public ISelection getSelection()
	{
		// A fresh list is built on each call, keeping only AbstractObject elements: three selected
		// items, one of which is not a model object, give two entries. A selection that is not
		// structured, or is empty, gives an empty list rather than null.
		List<AbstractObject> list = new ArrayList<AbstractObject>();
		ISelection selection = mTreeViewer.getSelection();
		if ( selection instanceof IStructuredSelection )
		{
			for ( Iterator iterator = ((IStructuredSelection) selection).iterator(); iterator.hasNext(); )
			{
				Object o = iterator.next();
				if ( o instanceof AbstractObject )
				{
					list.add( (AbstractObject) o );
				}
			}
		}

		return new ContentDesignerSelectionProvider.StructureTreePropertiesSelection( list );
	}
}
