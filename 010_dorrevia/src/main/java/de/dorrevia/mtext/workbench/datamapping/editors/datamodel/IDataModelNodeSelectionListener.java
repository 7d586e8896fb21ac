/*
 * Single-method listener that is told which node holder is now selected.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;

public interface IDataModelNodeSelectionListener
{
   void selectionChanged(IDataModelNodeHolder node);
}
