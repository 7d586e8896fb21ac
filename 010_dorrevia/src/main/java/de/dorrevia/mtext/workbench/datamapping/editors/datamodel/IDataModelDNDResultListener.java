/*
 * Callback receiving a drag-and-drop outcome on a data model tree: tree, target node, SWT drop
 * event and operation.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Tree;

public interface IDataModelDNDResultListener
{
   
   void eventOccured(Tree tree,DataModelNode node,DropTargetEvent event,int dndOperation);
}
