/*
 * Adapts an internal datamapping validation to the public DataModelNodeValidation interface by
 * forwarding each query. Enum results are translated by ordinal position, and allowed values are
 * copied into a new array of small wrappers on every call.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataModelNodeValidation;

import java.util.ArrayList;
import java.util.List;

public class DataModelNodeValidationImpl implements DataModelNodeValidation
{
	private final de.dorrevia.mtext.format.datamapping.DataModelNodeValidation mValidation;

	public DataModelNodeValidationImpl(de.dorrevia.mtext.format.datamapping.DataModelNodeValidation validation)
	{
		mValidation = validation;
	}

	@Override
	public ValidationType getValidationType()
	{
		// Ordinal mapping: both validation enum pairs must declare matching constants in the same
		// order, or the lookup returns the wrong constant or throws
		// ArrayIndexOutOfBoundsException.
		return ValidationType.values()[mValidation.getValidationType().ordinal()];
	}

	@Override
	public ValidationOperator getValidationOperator()
	{
		return ValidationOperator.values()[mValidation.getValidationOperator().ordinal()];
	}

	/**
	 * Wraps one internal validation value and forwards its value and description.
	 */
	private static final class ValidationValueImpl implements ValidationValue
	{
		private final de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue mValue;

		private ValidationValueImpl(de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue value)
		{
			mValue = value;
		}

		@Override
		public Object getValue()
		{
			return mValue.getValue();
		}

		@Override
		public String getDescription()
		{
			return mValue.getDescription();
		}
	}

	@Override
	public ValidationValue[] getValdationValues()
	{
		List<ValidationValue> result = new ArrayList<>();
		de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue[] values = mValidation.getValues();
		// Null internal values produce an empty array of length 0, so callers never receive null.
		if(values != null)
		{
			for(de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationValue value : values)
				result.add(new ValidationValueImpl(value));
		}
		return result.toArray(new ValidationValue[result.size()]);
	}

	@Override
	public String getValuesDataModelNode()
	{
		return mValidation.getDataModelNodePath();
	}

	@Override
	public boolean isEmptyValueAllowed()
	{
		return mValidation.isEmptyValueAllowed();
	}
}
