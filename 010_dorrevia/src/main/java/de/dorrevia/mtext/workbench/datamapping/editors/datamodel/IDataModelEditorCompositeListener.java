/*
 * Callbacks about a node holder in the data model editor: removal, renaming, addition, description
 * change and property change, each receiving the affected holder.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;

public interface IDataModelEditorCompositeListener
{
   
   void nodeRemoved(IDataModelNodeHolder nodeHolder);
   
   void nodeRenamed(IDataModelNodeHolder nodeHolder);
   
   void nodeAdded(IDataModelNodeHolder nodeHolder);
   
   void nodeDescriptionChanged(IDataModelNodeHolder nodeHolder);
   
   void nodePropertiesChanged(IDataModelNodeHolder dataModelNode);
}
