/*
 * Replaces one value with another on metadata node instances found by a node path, as an undoable
 * refactoring change. perform gets the instance provider from the base class and fetches the
 * instances for the validation taken from mNodePath. It passes them to performOperation, which
 * sets the new value only on instances that hold the old value and whose nearest multiple parent
 * is top level and not inherited. If something changed, perform saves the root metadata to the
 * file and returns a change with old and new swapped. The mTestOnly flag, set only inside
 * isAffected, runs the same path without modifying or saving anything.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetadataEditorUndoRedoOperations;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.NullChange;

public class ChangeMultipleMetadataValueChange extends BasicMetadataNodeChange
{
 
  private String mNewValue;  
  private String mOldValue;   
  /**
   * When true, performOperation returns at the first matching instance without setting a value,
   * and perform returns before saving.
   */
  private boolean mTestOnly = false;


  public ChangeMultipleMetadataValueChange(DocumentName resource, String nodePath, String newValue, String oldValue)
  {
    super(resource, nodePath);
    mNewValue = newValue;
    mOldValue = oldValue;
  }

  /**
   * Check if this change will do something if performed on the whole workspace.
   * @return true if performing this change would modify something
   */
  public boolean isAffected()
  {
    // Set before perform so the call only tests for a match; the finally block clears it so later
    // perform calls really modify the metadata.
    mTestOnly = true;
    try
    {
      Change undoAction = perform(new NullProgressMonitor());
      // A NullChange means no instance qualified; any other returned change means at least one
      // did.
      return !(undoAction instanceof NullChange);
    }
    catch (CoreException ex)
    {
      // A failure during the trial run is reported as "not affected" rather than raised.
      return false;
    }
    finally
    {
      mTestOnly = false;
    }
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.ltk.core.refactoring.Change#perform(org.eclipse.core.runtime.IProgressMonitor)
   */
  public Change perform(IProgressMonitor pm) throws CoreException
  {
    try
    {
      DataModelNodeInstanceProvider dataModelNodeInstanceProvider = (DataModelNodeInstanceProvider)super.getInstanceProvider(null);
      List<DataModelNodeInstance> datamodelInstances = dataModelNodeInstanceProvider.getDatamodelInstances(DataModelNodeValidation.getNodeValidationFromPath(mNodePath));
      // Nothing was changed, so nothing is saved and the returned NullChange marks this change as
      // a no-op.
      if (!performOperation(datamodelInstances))
      {
        return new NullChange();
      }
      if (mTestOnly)
      {
        return getUndoAction();
      }

      String path = getFileName();
      // The third argument is true exactly when the resource name differs from
      // MetadataBuilder.METADATAFILENAME.
      MetadataLoader.saveMetadata((MetadataNodeInstance)dataModelNodeInstanceProvider.getRoot(), WorkspaceResourceUtils.getFile(path), !mResource.getName().equals(MetadataBuilder.METADATAFILENAME), pm);
    }
    catch (IOException ex)
    {
      throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("ChangeMultipleChildValueProcessor.multiple_child_value_failed"), ex));
    }
    catch (ProviderException ex)
    {
      throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("ChangeMultipleChildValueProcessor.multiple_child_value_failed"), ex));
    }
    catch (IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException ex)
    {
      // Unlike the other failures, a provider failure is not raised; the change just counts as
      // doing nothing, so isAffected also reports false.
      return new NullChange();
    }
    catch (ExecutionException ex)
    {
      throw new CoreException(new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.datamapping", Messages.getString("ChangeMultipleChildValueProcessor.multiple_child_value_failed"), ex));
    }

    return getUndoAction();
  }

  protected boolean performOperation(List<DataModelNodeInstance> datamodelInstances) throws ExecutionException
  {
    boolean doSave = false;

    if (datamodelInstances != null)
    {      
      for(DataModelNodeInstance dataModelNodeInstance : datamodelInstances)
      {
        // mOldValue must be non-null; an instance whose value is null never matches.
        if(mOldValue.equals(dataModelNodeInstance.getValue()))
        {
          MetadataNodeInstance parent = ChangeMultipleChildValueProcessor.getNearestMultipleParent((MetadataNodeInstance)dataModelNodeInstance);
          // Instances under an inherited or non-top-level multiple parent are left unchanged even
          // when their value matches.
          if (parent.isTopLevel() && parent.getInheritedFrom() == null)
          {
            if (!mTestOnly)
            {
              MetadataEditorUndoRedoOperations operations = new MetadataEditorUndoRedoOperations(null);
              // The value is set through the editor's undo/redo operation, executed directly with
              // null monitor and info.
              MetadataEditorUndoRedoOperations.SetNodeInstanceValueOperation e = operations.new SetNodeInstanceValueOperation((MetadataNodeInstance)dataModelNodeInstance,mNewValue, null);
              e.execute(null, null);
              doSave = true;
            }
            else
            {
              return true;
            }
          }
          
        }
      }
    }

    return doSave;
  }
  
  protected Change getUndoAction()
  {
    // Swaps the values, so a change from "A" to "B" is undone by a change from "B" to "A" on the
    // same resource and path.
    return new ChangeMultipleMetadataValueChange(mResource, mNodePath, mOldValue, mNewValue);
  }
}
