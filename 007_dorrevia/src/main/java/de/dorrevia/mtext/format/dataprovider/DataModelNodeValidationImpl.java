/*
 * Adapts an internal validation description to the public DataModelNodeValidation API by
 * delegating to the wrapped object. Enum values are translated by ordinal position, and the
 * allowed values are copied into a new array of wrappers on each request.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataModelNodeValidation;

import java.util.ArrayList;
import java.util.List;

public class DataModelNodeValidationImpl implements DataModelNodeValidation {

  public DataModelNodeValidationImpl(de.dorrevia.mtext.format.datamapping.DataModelNodeValidation validation) {
    mValidation = validation;
  }

  public ValidationType getValidationType() {
    // Relies on the API enum listing its constants in the same order as the internal one; the
    // operator mapping below depends on the same rule.
    return ValidationType.values()[mValidation.getValidationType().ordinal()];
  }

  public ValidationOperator getValidationOperator() {
    return ValidationOperator.values()[mValidation.getValidationOperator().ordinal()];
  }

  private static final class ValidationValueImpl implements ValidationValue {

    private final de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue mValue;

    private ValidationValueImpl(de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue value) {
      mValue = value;
    }

    public Object getValue() {
      return mValue.getValue();
    }

    public String getDescription() {
      return mValue.getDescription();
    }

  }

  public ValidationValue[] getValdationValues() {
    List<ValidationValue> result = new ArrayList<ValidationValue>();
    de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue[] values = mValidation.getValues();
    // A null values array yields an empty array, never null; each call returns new wrapper
    // objects.
    if (values != null) {
      for (de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue value : values) {
        result.add(new ValidationValueImpl(value));
      }
    }
    return result.toArray(new ValidationValue[result.size()]);
  }

  public String getValuesDataModelNode() {
    return mValidation.getDataModelNodePath();
  }

  public boolean isEmptyValueAllowed() {
    return mValidation.isEmptyValueAllowed();
  }

  private final de.dorrevia.mtext.format.datamapping.DataModelNodeValidation mValidation;

}
