package de.dorrevia.mtext.workbench.datamapping.editors.splitting;

import de.dorrevia.mtext.datasplitting.DataSplittingModel;
import de.dorrevia.mtext.workbench.datamapping.model.SourceModelNode;

/**
 * Return source model and splitting model from editor.
 */
public interface ISplittingEditorDataAdapter
{
   /**
    * Return splitting model.
    * @return {@link DataSplittingModel} object, <code>null</code> not allowed
    */
   DataSplittingModel getSplittingModel();
   
   /**
    * Return source model.
    * @return {@link SourceModelNode} object, <code>null</code> not allowed
    */
   SourceModelNode getSourceModel();
}
