/*
 * Callback for a drop onto a mapping tree, receiving the tree, the source model node involved, the
 * SWT drop event and a column index.
 */
package de.dorrevia.mtext.workbench.datamapping.editors;

import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;

import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.widgets.Tree;

public interface IMappingDNDResultListener
{

    public void eventOccured(Tree tree, SourceModelNode sourceElement, DropTargetEvent event, int column);

}
