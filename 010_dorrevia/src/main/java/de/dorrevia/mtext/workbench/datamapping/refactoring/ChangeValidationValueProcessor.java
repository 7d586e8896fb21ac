/*
 * Refactoring processor that renames a validation value of the selected metadata node across the
 * metadata resources that depend on it. It implements the name-updating interface, so the rename
 * UI reads and writes the old and new value through the element-name methods. createChange gathers
 * the dependent metadata resources of the resource's folder and returns a composite with one
 * ChangeValidationValueChange per resource, all using the selected node's path.
 * checkNewElementName rejects a new value that duplicates an existing value of the selected node's
 * validation.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.wst.jsdt.internal.corext.refactoring.tagging.INameUpdating;

/**
 * A metadata refactoring processor which allows to refactor validation values.
 */
public class ChangeValidationValueProcessor extends BaseMetadataProcessor implements INameUpdating
{
  public static final String IDENTIFIER = "de.dorrevia.mtext.workbench.datamapping.refactoring.ChangeValidationValueProcessor"; //$NON-NLS-1$

  private DataModelNodeValidation.ValidationValue mValidationValue;
  private String mOldValue;
  /**
   * Written both by setNewValue and setNewElementName; both read and write this same field.
   */
  private String mNewValue;

  public String getOldValue()
  {
    return mOldValue;
  }

  public void setOldValue(String oldValue)
  {
    this.mOldValue = oldValue;
  }

  public String getNewValue()
  {
    return mNewValue;
  }

  public void setNewValue(String newValue)
  {
    this.mNewValue = newValue;
  }

  public ChangeValidationValueProcessor(DocumentName documentName, IDataModelNodeHolder selected, DataModelNodeValidation.ValidationValue validationValue, String oldValue)
  {
    super(documentName, selected);
    mOldValue = oldValue;
    mValidationValue = validationValue;
  }

  @Override
  public String getIdentifier()
  {
    return IDENTIFIER;
  }

  @Override
  public String getProcessorName()
  {
    return "Metadata node validation value change processor";
  }

  @Override
  public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException
  {
    List<ResourceInfo> metadataList = new ArrayList<ResourceInfo>();
    try
    {
      // Any failure while collecting dependent resources, checked or not, is rethrown as a
      // CoreException with a localized message.
      getDependentMetadataResources(metadataList, mResource.getFolderName());
    }
    catch (Exception e)
    {
      String errorMessage = Messages.getString("ChangeValidationValueProcessor.validation_value_failed"); //$NON-NLS-1$
      throw new CoreException(new Status(Status.ERROR, "de.dorrevia.mtext.workbench.datamapping", errorMessage, e)); //$NON-NLS-1$
    }

    CompositeChange result = new CompositeChange(Messages.getString("ChangeValidationValueProcessor.validation_value_change")); //$NON-NLS-1$
    // The path comes from the selected node and is applied unchanged to every dependent metadata
    // resource.
    String path = mSelected.getNode().getPath();
    for (ResourceInfo metadata : metadataList)
    {
      // Every resource's change shares the same validation value object, whose value each change
      // sets when performed.
      result.add(new ChangeValidationValueChange(metadata.getFullName(), path, mValidationValue, mOldValue, mNewValue));
    }

    return result;
  }

  @Override
  public void setNewElementName(String newName)
  {
    mNewValue = newName;
  }

  @Override
  public String getNewElementName()
  {
    return mNewValue;
  }

  @Override
  public String getCurrentElementName()
  {
    return mOldValue;
  }

  @Override
  public RefactoringStatus checkNewElementName(String newName) throws CoreException
  {
    RefactoringStatus result = new RefactoringStatus();
    // A validation without a values list accepts any new name.
    if (mSelected.getNode().getValidation().getValues() != null)
    {
      for (DataModelNodeValidation.ValidationValue value : mSelected.getNode().getValidation().getValues())
      {
        if (value.getValue() != null)
        {
          // Case is ignored, so "Yes" clashes with an existing "yes"; re-entering the current
          // value also yields a fatal error, since it is still in the list.
          if (newName.equalsIgnoreCase(value.getValue().toString()))
          {
            result.addFatalError(String.format(Messages.getString("ChangeValidationValueWizardPage.duplicatedValue"))); //$NON-NLS-1$
          }
        }
      }
    }

    return result;
  }

  @Override
  public Object getNewElement() throws CoreException
  {
    // No element object is produced for the new name.
    return null;
  }
}
