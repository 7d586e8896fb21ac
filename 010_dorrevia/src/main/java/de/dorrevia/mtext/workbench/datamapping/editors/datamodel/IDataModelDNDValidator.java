/*
 * Boolean checks deciding, per node, whether a drag may start or a drop with a given DND operation
 * is accepted.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

public interface IDataModelDNDValidator
{
   
   boolean validateDrop(DataModelNode node,int dndOperation);
   
   boolean validateDragStart(DataModelNode selectedNode);
}
