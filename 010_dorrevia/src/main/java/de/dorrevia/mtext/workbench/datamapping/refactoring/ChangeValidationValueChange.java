/*
 * Renames one validation value of a metadata node and rewrites the top-level node instances that
 * still use the old string. performOperation first sets the given validation value to the new
 * string. For each top-level instance, the validation object is examined once; when the given
 * value object is not among its values, the first value equal to the old string is renamed as
 * well. An instance value is then replaced only if it equals the old string and matches none of
 * the validation's current values. Undo is the same change with old and new swapped.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.ltk.core.refactoring.Change;

/**
 * A change which changes a validation value in a metadata file.
 */
public class ChangeValidationValueChange extends BasicMetadataNodeChange
{
  private DataModelNodeValidation.ValidationValue mValidationValue;

  private String mNewValValue;
  private String mOldValValue;

  public ChangeValidationValueChange(DocumentName resource, String nodePath, ValidationValue validationValue, String oldValValue, String newValValue)
  {
    super(resource, nodePath);

    mValidationValue = validationValue;
    mOldValValue = oldValValue;
    mNewValValue = newValValue;

  }

  protected Change getUndoAction()
  {
    return new ChangeValidationValueChange(mResource, mNodePath, mValidationValue, mNewValValue, mOldValValue);
  }

  protected boolean performOperation(List<DataModelNodeInstance> result)
  {
    boolean doSave = false;
    // Mutates the shared validation value on every perform, before any instance is checked and
    // even when nothing is saved.
    mValidationValue.setValue(mNewValValue);

    // Remembers each validation object already processed. This way the validation values are
    // adjusted only once, however many instances share it.
    Map<DataModelNodeValidation, Boolean> processedValidation = new HashMap<DataModelNodeValidation, Boolean>();
    for (DataModelNodeInstance dataModelNodeInstance : result)
    {
      if (((MetadataNodeInstance)dataModelNodeInstance).isTopLevel())
      {
        String nodeValue = dataModelNodeInstance.getValue();
        DataModelNodeValidation validation = dataModelNodeInstance.getNode().getValidation();
        Boolean processed = processedValidation.get(validation);

        boolean changeNodeValue = true;
        if (processed == null)
        {
          boolean validationValueChanged = false;
          ValidationValue changeValidationValue = null;
          // Only the presence of the key matters; the stored Boolean is never read back.
          processedValidation.put(validation, changeNodeValue);
          // Example: with values ["A", "X", "X"] and old "X", the first "X" is picked; if the
          // given value object itself is met at any position, nothing else is picked, because it
          // was already renamed above.
          for (ValidationValue validationValue : validation.getValues())
          {
            if (validationValue == mValidationValue)
            {
              // we found the correct validation value instance, stop.
              validationValueChanged = true;
              changeValidationValue = null;
              break;
            }

            Object value = validationValue.getValue();
            if (mOldValValue.equals(value) && !validationValueChanged)
            {
              // we may have found the correct validation value instance,
              // continue until we find the correct instance or know for sure that this is the one
              changeValidationValue = validationValue;
              validationValueChanged = true;
            }
          }

          if (validationValueChanged)
          {
            if (changeValidationValue != null)
            {
              changeValidationValue.setValue(mNewValValue);
            }
          }
        }

        // Runs for every instance, not just the first per validation; each value must be non-null.
        for (ValidationValue validationValue : validation.getValues())
        {
          Object value = validationValue.getValue();
          // Example with old "X" and new "Y": the values now hold "Y", not "X", so an instance
          // holding "X" is rewritten to "Y", while one holding "Z", still a listed value, is kept.
          if (value.equals(nodeValue))
          {
            changeNodeValue = false;
            break;
          }
        }

        if (changeNodeValue)
        {
          if (nodeValue.equals(mOldValValue))
          {
            dataModelNodeInstance.setValue(mNewValValue);
            doSave = true;
          }
        }
      }
    }

    return doSave;
  }
}
