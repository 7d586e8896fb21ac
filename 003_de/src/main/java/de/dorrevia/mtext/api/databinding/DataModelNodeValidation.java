package de.dorrevia.mtext.api.databinding;

/**
 * Describes validation rules for a {@link DataModelNode}.
 */
public interface DataModelNodeValidation {
	/**
	 * Defines the complete set of possible validation types.
	 */
	public static enum ValidationType {
		ANY_VALUE,				// valid for any value
		WHOLE_NUMBER,			// valid for whole numbers
		DECIMAL_NUMBER,			// valid for decimal numbers
		/**
		 * Date bounds may be a fixed Date or a CurrentDateTime value, which stands for the current
		 * date and time.
		 */
		DATE,					// valid for date values
		/**
		 * Time bounds are Long values in milliseconds of the day, not Date objects.
		 */
		TIME,					// valid for time values
		TEXT_LENGTH,			// valid for text with specific length
		/**
		 * The allowed entries are given as String validation values.
		 */
		LIST,					// valid for pre-defined list of values
		PATTERN,				// valid for values following a pattern
		/**
		 * The allowed values come from the data model node named by getValuesDataModelNode, not
		 * from the validation values themselves.
		 */
		DATAMODEL_NODE,			// valid for list of values referenced by a data model node
	}
	
	/**
	 * Defines the validation operators.
	 */
	public static enum ValidationOperator {
		ANY,
		EQUAL,
		LESS,
		LESS_OR_EQUAL,
		GREATER,
		GREATER_OR_EQUAL,
		NOT_EQUAL,
		/**
		 * BETWEEN and NOT_BETWEEN test against a lower and an upper bound, so these are the
		 * operators that expect more than one validation value.
		 */
		BETWEEN,
		NOT_BETWEEN,
	}
	
	/** Validation value for current date and time to be used in date validation. */
	public static class CurrentDateTime {
	}
	
	/**
	 * Returns the type of this validation.
	 * 
	 * @return the type of validation
	 */
	public ValidationType getValidationType();
	
	/**
	 * Returns the operator of this validation.
	 * 
	 * @return the operator of this validation
	 */
	public ValidationOperator getValidationOperator();
	
	/**
	 * Returns the names of values this validation rule refers to.<br>
	 * Only for certain validation types and operators there should be more than one element, 
	 * and for some others none at all.<br>
	 * 
	 * @return the names of values this validation rule refers to or an empty array
	 */
	public ValidationValue[] getValdationValues();
	
	/**
	 * Returns the name of the {@link DataModelNode} that contains the values to validate.<br>
	 * 
	 * @return the name of the {@link DataModelNode} that contains the values to validate
	 */
	public String getValuesDataModelNode();
	
	/**
	 * Returns <b>true</b> if an empty value is accepted in addition to that valid value.
	 * 
	 * @return <b>true</b> if an empty value is accepted
	 */
	public boolean isEmptyValueAllowed();
	
	/**
	 * Describes individual validation value formats, e.g. current date.
	 */
	public static interface ValidationValue {
		/**
		 * Returns the value type describing the validation value.
		 * <br>
		 * The object can be either of <ul>
		 * <li><b>Long</b> to be used for whole number validation</li>
		 * <li><b>Double</b> to be used for decimal number validation</li>
		 * <li><b>Date</b> to be used for date validation</li>
		 * <li>{@link CurrentDateTime} to be used for date validation</li>
		 * <li><b>Long</b> to be used for time (i.e. milliseconds of days) validation</li>
		 * <li><b>String</b> to be used for text value validation or content</li>
		 * <li><b>String</b> representing the data model node name used for validation values</li>
		 * <li>{@link String} to be used for list value validation or content</li>
		 * </ul>
		 * 
		 * @return Gives back the validation value.
		 */
		public Object getValue();
		
		/** 
		 * Gives back the localized representation of this validation value.
		 * 
		 * @return the localized representation of this validation value
		 */
		public String getDescription();
	}
}
