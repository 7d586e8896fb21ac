/*
 * Holds one configurable validation rule for a data node value and checks values against it. The
 * rule has a type (whole or decimal number range, date, time, text length, list membership,
 * regular expression) and an operator. It also has operands in mValues, an empty-value policy, an
 * optional script, a label and a custom error message. validate() is the entry point: a non-empty
 * script replaces every built-in check; otherwise the empty check runs first, then a per-type
 * check that returns a default message. getErrorMessage swaps that message for the custom text
 * when there is an error. The static helpers list the types, operators and dialog fields that suit
 * a DataType; setValidationType and updateByType use them to reset dependent settings. The
 * checking methods and the message builders each read mValues on their own, so both sides must
 * read its entries the same way.
 */
package de.dorrevia.mtext.tonic.data.validation;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeProvider;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.IDataNodeProvider;
import de.dorrevia.mtext.tonic.data.IDataNodeProvider.DataNodeProviderException;
import de.dorrevia.mtext.tonic.data.IDataNodeProvider.DataNodeScriptInProgress;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.expression.Expression;
import de.dorrevia.mtext.tonic.data.expression.ExpressionContext;
import de.dorrevia.mtext.tonic.data.expression.ExpressionUtil;
import de.dorrevia.mtext.tonic.data.format.AbstractValueFormat;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueFormatter;
import de.dorrevia.mtext.tonic.data.format.DataNodeValueSerializer;
import de.dorrevia.mtext.tonic.data.format.DateValueFormat;
import de.dorrevia.mtext.tonic.data.format.IDateTimeValueFormatter;
import de.dorrevia.mtext.tonic.data.format.NumberValueFormat;
import de.dorrevia.mtext.tonic.data.utils.DataUtils;
import de.dorrevia.mtext.tonic.i18n.ValidationMessagesService;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Mutable rule compared by value; clone() builds a new array from clone() of each ValidationValue,
 * while label, error message and script references are shared.
 */
public class DataNodeValidation {
	/**
	 * Selects which check validate() runs; DATA_NODE is checked like LIST but, given a data node
	 * path, takes its items from the nodes found there.
	 */
	public enum ValidationType {
		ANY_VALUE,
		WHOLE_NUMBER,
		DECIMAL_NUMBER,
		DATE,
		TIME,
		TEXT_LENGTH,
		LIST,
		PATTERN,
		DATA_NODE;
	}
	
	/**
	 * ANY skips comparison. EQUAL through NOT_EQUAL compare with mValues[0]. BETWEEN and
	 * NOT_BETWEEN use mValues[0] as lower and mValues[1] as upper bound; BETWEEN includes both
	 * bounds, and NOT_BETWEEN rejects values equal to a bound.
	 */
	public enum ValidationOperator {
		ANY,
		EQUAL,
		LESS,
		LESS_OR_EQUAL,
		GREATER,
		GREATER_OR_EQUAL,
		NOT_EQUAL,
		BETWEEN,
		NOT_BETWEEN;
	}
	
	/**
	 * Input control offered for the node in a dialog.
	 */
	public enum DataNodeFieldType {
		EDITFIELD,
		COMBOBOX,
		CHECKBOX,
		DATEFIELD,
		DATETIMEFIELD,
		TIMEFIELD,
		RADIOGROUP;
		
		/**
		 * Null and any type not listed fall back to EDITFIELD; DATETIME maps to DATEFIELD, not
		 * DATETIMEFIELD.
		 */
		public static DataNodeFieldType getDefaultFieldType(DataType dataType) {
			if(dataType != null) {
				switch (dataType) {
				case BOOLEAN:
					return DataNodeFieldType.CHECKBOX;
				case DATETIME:
					return DataNodeFieldType.DATEFIELD;
				case NUMBER:
				case TEXT:
					return DataNodeFieldType.EDITFIELD;
				default:
					break;
				}
			}
			return DataNodeFieldType.EDITFIELD;
		}
	}
	
	/**
	 * Defaults describe a rule that accepts anything; isEmpty() tests for exactly this state.
	 */
	private ValidationType mValidationType = ValidationType.ANY_VALUE;

	private ValidationOperator mValidationOperator = ValidationOperator.ANY;

	/**
	 * Operands of the rule: index 0 is the single comparison value or lower bound, index 1 the
	 * upper bound, and for LIST every entry is an allowed item. May be null (setValidationType,
	 * updateByType) or empty, and every reader checks both.
	 */
	private ValidationValue[] mValues;

	/**
	 * When false, a null or blank value fails before any type check runs.
	 */
	private boolean mEmptyValueAllowed = true;

	/**
	 * Explicit control choice; null lets getDialogField(DataType) derive one.
	 */
	private DataNodeFieldType mDialogField;

	/**
	 * Preferred name of the field in messages, see getVariableName.
	 */
	private Localizable mLabel;

	/**
	 * Path passed to the provider to fetch DATA_NODE items; whenever it is non-null, list checks
	 * and list messages go through getValues instead of reading mValues directly.
	 */
	private String mDataNodePath;

	/**
	 * When it yields a non-empty script text, validate runs it instead of every built-in check.
	 */
	private Script mScript;
	
	@Attribute(name = "datamodel-node-name")
	public String getDataNodePath() {
		return mDataNodePath;
	}

	public void setDataNodePath(String dataNodePath) {
		mDataNodePath = dataNodePath;
	}

	/**
	 * Custom text that replaces any non-empty default error in the requested language.
	 */
	private Localizable mErrorMessage;
	
	/**
	 * True only while this rule's script runs, so a validate call reached from inside that script
	 * returns null at once instead of starting the script again.
	 */
	private boolean mValidationScriptRunning = false;

	/**
	 * Gives a rule that accepts every value, including empty ones.
	 */
	public DataNodeValidation() {
		this(ValidationType.ANY_VALUE, true);
	}

	public DataNodeValidation(ValidationType validationType) {
		this(validationType, true);
	}

	/**
	 * Leaves the operator at ANY and mValues null.
	 */
	public DataNodeValidation(ValidationType validationType,
			boolean emptyValueAllowed) {
		mValidationType = validationType;
		mEmptyValueAllowed = emptyValueAllowed;
	}

	/**
	 * Copies the iterable into a new array, so later changes to the caller's collection don't
	 * reach this rule; a null iterable gives an empty array, and a null emptyValueAllowed counts
	 * as true.
	 */
	public DataNodeValidation(ValidationType validationType,
			ValidationOperator validationOperator,
			Iterable<ValidationValue> validationValues,
			Boolean emptyValueAllowed, DataNodeFieldType dialogField,
			Localizable label, String dataNodePath, Localizable errorMessage,
			Script scriptObject) {
		mValidationType = validationType;
		mValidationOperator = validationOperator;
		if (validationValues != null) {
			List<ValidationValue> list = new ArrayList<ValidationValue>();
			for (ValidationValue value : validationValues) {
				list.add(value);
			}
			mValues = list.toArray(new ValidationValue[list.size()]);
		} else {
			mValues = new ValidationValue[0];
		}
		mEmptyValueAllowed = (emptyValueAllowed == null ? true
				: emptyValueAllowed);
		mDialogField = dialogField;
		mLabel = label;
		mDataNodePath = dataNodePath;
		mErrorMessage = errorMessage;
		mScript = scriptObject;
	}

	@Attribute(name = "validation-type")
	public ValidationType getValidationType() {
		return mValidationType;
	}

	@Attribute(name = "operator")
	public ValidationOperator getValidationOperator() {
		return mValidationOperator;
	}

	/**
	 * Returns the validation values
	 * 
	 * @return the validation values
	 */
	public Iterable<ValidationValue> getValidationValues() {
		// Arrays.asList is backed by mValues, so set() on the returned list writes into this rule;
		// null gives an immutable empty list.
		if (mValues != null) {
			return Arrays.asList(mValues);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the array itself, which may be null, unlike getValidationValues.
	 */
	public ValidationValue[] _getValues() {
		return mValues;
	}

	/**
	 * For DATA_NODE, builds one ValidationValue per node at mDataNodePath from the node's value
	 * and value description, in provider order. It returns null when the provider is null or
	 * returns no list. Every other type returns mValues as is, which may also be null.
	 */
	public ValidationValue[] getValues(IDataNodeProvider dataNodeProvider)
			throws DataNodeProviderException {
		if (mValidationType == ValidationType.DATA_NODE) {
			List<DataNode> dataNodes = (dataNodeProvider == null ? null
					: dataNodeProvider.getDataNodes(mDataNodePath));
			if (dataNodes == null) {
				return null;
			}
			ValidationValue[] result = new ValidationValue[dataNodes.size()];
			int i = 0;
			for (DataNode dataNode : dataNodes) {
				result[i++] = new ValidationValue(dataNode.getValue(),
						dataNode.getValueDescription());
			}
			return result;
		} else {
			return mValues;
		}
	}

	public boolean isListValidation() {
		return (mValidationType == ValidationType.DATA_NODE || mValidationType == ValidationType.LIST);
	}
	
	/**
	 * Checks the Script object directly, whereas validate decides by the text from getScript().
	 */
	public boolean isScriptValidation() {
		return mScript != null && !mScript.isEmpty();
	}

	@Attribute(name = "allow-empty-value")
	public boolean isEmptyValueAllowed() {
		return mEmptyValueAllowed;
	}

	@Attribute(name = "dialog-field")
	public DataNodeFieldType getDialogField() {
		return mDialogField;
	}

	/**
	 * An explicit choice always wins. Otherwise DATE gives DATEFIELD, LIST and DATA_NODE give
	 * COMBOBOX, and ANY_VALUE gives COMBOBOX only when at least two items have a non-null value.
	 * For example, ANY_VALUE with values {1, null} counts 1 and falls back to the data type
	 * default.
	 */
	public DataNodeFieldType getDialogField(DataType dataType) {
		if(mDialogField == null) {
			if(mValidationType == ValidationType.DATE) {
				return DataNodeFieldType.DATEFIELD;
			}
			int notNullValues = 0;
			if(mValues != null) {
				for(ValidationValue validationValue : mValues) {
					if(validationValue != null && validationValue.getValue() != null) {
						notNullValues++;
					}
				}
			}
			if((mValidationType == ValidationType.LIST) || (mValidationType == ValidationType.DATA_NODE) || (mValidationType == ValidationType.ANY_VALUE && notNullValues > 1)) {
				return DataNodeFieldType.COMBOBOX;
			} else {
				return DataNodeFieldType.getDefaultFieldType(dataType);
			}
		} else {
			return mDialogField;
		}
	}

	@Attribute(name = "label")
	public Localizable getLabel() {
		return mLabel;
	}

	/**
	 * Acts only when the type changes: the operator becomes the first one allowed for the new type
	 * and the values are dropped. For example, switching to WHOLE_NUMBER gives ANY, and switching
	 * to TEXT_LENGTH gives EQUAL, because ANY is removed there. A null argument throws
	 * NullPointerException.
	 */
	public void setValidationType(ValidationType validationType) {
		if (!validationType.equals(mValidationType)) {
			mValidationType = validationType;
			mValidationOperator = getAllowedValidationOperators(mValidationType)[0];
			mValues = null;
		}
	}

	public void setValidationOperator(ValidationOperator validationOperator) {
		mValidationOperator = validationOperator;
	}

	public void setValidationValues(ValidationValue[] values) {
		mValues = values;
	}

	public void setEmptyValueAllowed(boolean emptyValueAllowed) {
		mEmptyValueAllowed = emptyValueAllowed;
	}

	public void setDialogField(DataNodeFieldType dialogField) {
		mDialogField = dialogField;
	}

	public void setLabel(Localizable label) {
		mLabel = label;
	}

	/**
	 * Makes a fresh validator the current DataValidator in ContextRegistry and turns global
	 * functions on. It runs the script as a Boolean expression, ignores what the expression
	 * returns, and reports only errors recorded on the validator. Both finally blocks restore the
	 * registry and the global-functions flag even when the script throws.
	 */
	private String executeValidationScript(ExpressionContext expressionContext, String validationScript, Language lang) {
		DataValidator dataValidator = ValidationProblemExceptionValidatorFactory.getInstance()
				.createValidationProblemExceptionValidator(lang);
		ContextRegistry.getInstance().push(DataValidator.class, dataValidator);
		// The returned flag is what the outer finally block restores, so a nested call does not
		// leave global functions in the wrong state.
		boolean gfEnabled = GlobalFunctionsContext.setEnabled(true);
		try {
			mValidationScriptRunning = true;
			// The running flag is cleared in its own finally so that a script exception does not
			// leave this rule permanently reporting every value as valid.
			try {
				ExpressionUtil.execute(new Expression(validationScript,
						Boolean.class), expressionContext, null);
			} finally {
				mValidationScriptRunning = false;
			}
			// When several errors were recorded, only the first one's message is returned.
			if (!dataValidator.hasErrors())
				return null;
			return dataValidator.getErrors().iterator().next().getMessage();
		} finally {
			ContextRegistry.getInstance().pop(DataValidator.class);
			GlobalFunctionsContext.setEnabled(gfEnabled);
		}
	}

	/**
	 * Passes no separate validation language, so Localizable list items are read in language.
	 */
	public String validate(Object value, String nodeName,
			DataType dataType,
			IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node,
			String nodePath, Language language)
			throws DataNodeProviderException {
		return validate(value, nodeName, dataType,
				dataNodeProvider, node, nodePath, language,
				(Language) null);
	}

	/**
	 * Runs any script against a newly created ExpressionContext rather than one supplied by the
	 * caller.
	 */
	public String validate(Object value, String nodeName,
			DataType dataType,
			IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node,
			String nodePath, Language language, Language validationLanguage)
			throws DataNodeProviderException {
		return validate(value, nodeName, dataType,
				dataNodeProvider, node, nodePath, language,
				new ExpressionContext(), validationLanguage);
	}

	/**
	 * Name used in messages: the label in the given language, else nodePath, else nodeName, else
	 * the empty string, each step taken when Utils.isEmpty rejects the previous one.
	 */
	public String getVariableName(Language language, String nodePath, String nodeName){
		String labelValue = (mLabel == null ? null : mLabel.getValue(language));
		return (Utils.isEmpty(labelValue) ? (Utils.isEmpty(nodePath) ? (nodeName == null ? "" : nodeName) : nodePath) : labelValue);
	}
	
	/**
	 * Returns null when the value passes and otherwise an error text. The order is: reentrancy
	 * guard, script, empty check, missing-operand shortcut, then the type-specific check.
	 */
	public String validate(Object value, String nodeName,
			DataType dataType,
			IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node,
			String nodePath, Language language,
			ExpressionContext expressionContext, Language validationLanguage)
			throws DataNodeProviderException {
		// Reentrant call from this rule's own script is treated as valid.
		if (mValidationScriptRunning)
			return null;
		
		String variableName = getVariableName(language, nodePath, nodeName);
		
		// A script replaces every other check, including the empty-value check and the custom
		// error message.
		String validationScript = getScript();
		if (Utils.isNotEmpty(validationScript)) {
			return executeValidationScript(expressionContext, validationScript, language);
		}
		// Null or text rejected by Utils.isEmpty counts as empty. The result is then null when
		// empty values are allowed, else the empty-value message or the custom one.
		if (value == null || Utils.isEmpty(value.toString())) {
			return getErrorMessage((mEmptyValueAllowed ? null
					: getDefaultEmptyValueErrorMessage(variableName)), node,
					language);
		}
		// Any operator other than ANY with no operands accepts every non-empty value before it is
		// parsed; for example, WHOLE_NUMBER with LESS and no values returns null for "abc".
		if (!ValidationOperator.ANY.equals(mValidationOperator)
				&& (mValues == null || mValues.length == 0))
			return null;
		switch (mValidationType) {
		case ANY_VALUE:
			if (ValidationType.ANY_VALUE.equals(mValidationType)) {
				// Only checks that the value deserializes to the node's data type; a null result
				// means it could not be read as that type.
				value = DataNodeValueSerializer.deserializeValue(value, dataType);
				return getErrorMessage((value != null ? null
						: getDefaultErrorMessage(variableName, dataType,
								null, node, nodePath, language)), node, language);
			}
			break;
		case WHOLE_NUMBER:
			return getErrorMessage(validateWholeNumber(value, false, variableName,
					language), node, language);
		case DECIMAL_NUMBER:
			return getErrorMessage(validateDouble(language, value, variableName), node, language);
		case DATE:
			return getErrorMessage(validateDate(language, value, variableName), node, language);
		case TIME:
			return getErrorMessage(validateTime(language, value, variableName), node, language);
		case TEXT_LENGTH:
			// Checks the character count of the string form against the whole-number bounds, so
			// "abcd" is checked as 4; passing true selects the length wording in messages.
			int length = value.toString().length();
			return getErrorMessage(validateWholeNumber(Integer.valueOf(length),
					true, variableName, language), node, language);
		case LIST:
		case DATA_NODE:
			return getErrorMessage(validateListValue(
					variableName, value, dataType, dataNodeProvider, node,
					nodePath, language, validationLanguage), node, language);
		case PATTERN:
			// Uses the first value's Localizable text in the given language as a GWT regular
			// expression. exec finds a match anywhere in the text unless the pattern is anchored,
			// so \d accepts "a1". A missing or empty pattern accepts every value.
			if (mValues != null && mValues.length > 0
					&& mValues[0].getValue() instanceof Localizable) {
				Localizable localizablePattern = (Localizable) mValues[0]
						.getValue();
				String pattern = localizablePattern.getValue(language);
				if (!Utils.isEmpty(pattern)) {
					MatchResult result = null;
					try {
						result = RegExp.compile(pattern).exec(value.toString());
					} catch(Exception e){
						// A pattern that fails to compile returns the exception text itself,
						// without the custom error message.
						return e.getMessage();
					}
					return getErrorMessage((result != null ? null
							: getDefaultErrorMessage(variableName, dataType,
									null, node, nodePath, language)), node, language);
				}
			}
			break;
		}
		// Reached for PATTERN without a usable pattern, and for ANY_VALUE never in practice, since
		// its case returns.
		return null;
	}

	private String getDefaultEmptyValueErrorMessage(String variableName) {
		return getMessages().errorEmptyValue(variableName);
	}

	/**
	 * A non-empty error is replaced by the custom message when that resolves to non-empty text in
	 * the language; null or empty input passes through unchanged, so success stays success.
	 */
	private String getErrorMessage(String validationResult,
			AbstractDataNodeDef node, Language language) {
		if (!Utils.isEmpty(validationResult)) {
			String errorMsg = null;
			if (mErrorMessage != null) {
				errorMsg = mErrorMessage.getValue(language);
			}
			if (!Utils.isEmpty(errorMsg)) {
				return errorMsg;
			}
		}
		return validationResult;
	}

	/**
	 * Accepts a Date, a CurrentDateTimeValue (read as the current moment) or text the serializer
	 * parses; unparseable text gets the invalid-time message before any comparison.
	 */
	private String validateTime(Language language, Object o, String variableName) {
		Date dateValue;
		if(o instanceof Date) {
			dateValue = (Date)o;
		} else if(o instanceof CurrentDateTimeValue) {
			dateValue = ((CurrentDateTimeValue) o).getValue();
		} else {
			dateValue = DataNodeValueSerializer.deserializeDateTime(o.toString());
			if(dateValue == null) {
				return getMessages().errorInvalidTimeFormat(variableName);
			}
		}
		// Reduces the value to its time of day before comparing.
		dateValue = clearDateTimeFields(dateValue, language, false);
		return validateDateTime(language, dateValue, variableName);
	}

	/**
	 * Drops the part not being compared by formatting with a pattern and parsing the text back.
	 * dd-MM-yyyy keeps the calendar day, and HH:mm:ss keeps the time of day down to whole seconds,
	 * so 14:30:15.250 becomes 14:30:15. Values and bounds all go through the same step, so they
	 * are compared in the same form.
	 */
	private Date clearDateTimeFields(Date dateValue, Language language, boolean isDate) {
		IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
		if(isDate) {
			String format = formatter.format(dateValue, language, "dd-MM-yyyy");
			return formatter.parse(format, language, "dd-MM-yyyy");
		} else {
			String format = formatter.format(dateValue, language, "HH:mm:ss");
			return formatter.parse(format, language, "HH:mm:ss");
		}
	}

	/**
	 * Accepts a Date directly; anything else is parsed from its toString(), and a failed parse
	 * gives the invalid-date message.
	 */
	private String validateDate(Language language, Object o, String variableName) {
		Date dateValue;
		if(o instanceof Date) {
			dateValue = (Date)o;
		} else {
			dateValue = DataNodeValueSerializer.deserializeDateTime(o.toString());
			if(dateValue == null) {
				return getMessages().errorInvalidDateFormat(variableName);
			}
		}
		dateValue = clearDateTimeFields(dateValue, language, true);
		return validateDateTime(language, dateValue, variableName);
	}
	
	/**
	 * mValues[0] is the comparison value and lower bound, and mValues[1] is the upper bound. Each
	 * may be a Date or a CurrentDateTimeValue, which stands for the current moment truncated the
	 * same way. Entries of any other class count as missing.
	 */
	private String validateDateTime(Language language, Date dateValue, String variableName) {
		IDateTimeValueFormatter formatter = DataUtils.getDateTimeFormatter();
		boolean isDate = ValidationType.DATE.equals(mValidationType);
		// Truncation here follows mValidationType, so DATE rules compare calendar days and TIME
		// rules compare times of day.
		dateValue = clearDateTimeFields(dateValue, language, isDate);
		Date value = (mValues == null || mValues.length <= 0 || mValues[0] == null || !(mValues[0].getValue() instanceof Date)) ? null : (Date)mValues[0].getValue();
		if(mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].getValue() instanceof CurrentDateTimeValue) {
			// For times, the current moment is formatted as a US time string and read back with
			// deserializeTime, so it takes the same form as stored time bounds.
			value = clearDateTimeFields(new Date(), language, isDate);
			if(!isDate) {
				String valueStr = formatter.format(value, Language.US, DateValueFormat.DateValueType.TIME, 2);
				value = DataNodeValueSerializer.deserializeTime(valueStr);
			}
		}
		if(value != null) {
			value = clearDateTimeFields(value, language, isDate);
		}
		Date min = value;
		Date max = (mValues == null || mValues.length <= 1 || mValues[1] == null || !(mValues[1].getValue() instanceof Date)) ? null : (Date)mValues[1].getValue();
		if(mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].getValue() instanceof CurrentDateTimeValue) {
			max = clearDateTimeFields(new Date(), language, isDate);
			if(!isDate) {
				String maxStr = formatter.format(max, Language.US, DateValueFormat.DateValueType.TIME, 2);
				max = DataNodeValueSerializer.deserializeTime(maxStr);
			}
		}
		if(max != null) {
			max = clearDateTimeFields(max, language, isDate);
		}
		String message = getDefaultDateErrorMessage(language, variableName);
		// A missing bound passes the comparison operators; for example, LESS with no usable value
		// accepts any date.
		switch (mValidationOperator) {
		case EQUAL:
			return (value == null || value.equals(dateValue) ? null : message);
		case LESS:
			// value.compareTo(dateValue) > 0 means the entered date lies before the bound.
			return (value == null || value.compareTo(dateValue) > 0 ? null : message);
		case LESS_OR_EQUAL:
			return (value == null || value.compareTo(dateValue) >= 0 ? null : message);
		case GREATER:
			return (value == null || value.compareTo(dateValue) < 0 ? null : message);
		case GREATER_OR_EQUAL:
			return (value == null || value.compareTo(dateValue) <= 0 ? null : message);
		case NOT_EQUAL:
			return (value == null || !value.equals(dateValue) ? null : message);
		case BETWEEN: {
			// With only a lower bound of the 1st, the 1st and every later day pass.
			boolean result = (min == null || min.compareTo(dateValue) <= 0)
					&& (max == null || max.compareTo(dateValue) >= 0);
			if (!result) {
				return message;
			}
			return null;
		}
		case NOT_BETWEEN: {
			// When neither entry is a usable bound, result is false and every date is rejected.
			boolean result = (min != null && min.compareTo(dateValue) > 0)
					|| (max != null && max.compareTo(dateValue) < 0);
			if (!result) {
				return message;
			}
			return null;
		}
		default:
			// ANY never return any error
			return null;
		}
	}

	/**
	 * Uses the Long directly, or parses the string form; unparseable text gives the
	 * invalid-integer message. A missing bound becomes Long.MIN_VALUE or Long.MAX_VALUE, so a
	 * one-sided BETWEEN works: with only mValues[0]=5, the values 5 and above pass.
	 */
	private String validateWholeNumber(Object o, boolean textLength, String variableName, Language language) {
		long longValue;
		if(o instanceof Long) {
			longValue = ((Long)o).longValue();
		} else {
			Long l = DataNodeValueSerializer.deserializeWholeNumber(o.toString());
			if(l == null) {
				return getMessages().errorInvalidInt(variableName);
			}
			longValue = l.longValue();
		}
		// Bounds of any class other than Long, an Integer for instance, count as missing.
		Long value = (mValues == null || mValues.length <= 0 || mValues[0] == null || !(mValues[0].getValue() instanceof Long)) ? null : (Long)mValues[0].getValue();
		long min = (mValues == null || mValues.length <= 0 || mValues[0] == null || !(mValues[0].getValue() instanceof Long)) ? Long.MIN_VALUE : ((Long)mValues[0].getValue()).longValue();
		long max = (mValues == null || mValues.length <= 1 || mValues[1] == null || !(mValues[1].getValue() instanceof Long)) ? Long.MAX_VALUE :  ((Long)mValues[1].getValue()).longValue();
		String message = getDefaultIntErrorMessage(textLength, variableName, language);
		switch (mValidationOperator) {
		case EQUAL:
			// longValue is boxed to Long, so equals compares the numbers.
			return (value == null || value.equals(longValue) ? null : message);
		case LESS:
			return (value == null || longValue < value.longValue() ? null : message);
		case LESS_OR_EQUAL:
			return (value == null || longValue <= value.longValue() ? null : message);
		case GREATER:
			return (value == null || longValue > value.longValue() ? null : message);
		case GREATER_OR_EQUAL:
			return (value == null || longValue >= value.longValue() ? null : message);
		case NOT_EQUAL:
			return (value == null || !value.equals(longValue) ? null : message);
		case BETWEEN: {
			boolean result = longValue >= min && longValue <= max;
			if (!result) {
				return message;
			}
			return null;
		}
		case NOT_BETWEEN: {
			// With neither bound, the range spans every long, so NOT_BETWEEN rejects all values.
			boolean result = longValue < min || longValue > max;
			if (!result) {
				return message;
			}
			return null;
		}
		default:
			// ANY never return any error
			return null;
		}
	}
	
	/**
	 * Uses the Double directly or parses any Number from the string form. Any Number bound is
	 * widened to double, so a Long bound 3 and the input "3.0" compare equal under EQUAL.
	 */
	private String validateDouble(Language language, Object o, String variableName) {
		double doubleValue;
		if(o instanceof Double) {
			doubleValue = ((Double)o).doubleValue();
		} else {
			Number n = DataNodeValueSerializer.deserializeNumber(o.toString());
			if(n == null) {
				return getMessages().errorInvalidDecimal(variableName);
			}
			doubleValue = n.doubleValue();
		}
		// Infinite and NaN inputs are rejected whatever the operator.
		if(Double.isInfinite(doubleValue) || Double.isNaN(doubleValue)) {
			return getMessages().errorInvalidDecimal(variableName);
		}
		Double value = (mValues == null || mValues.length <= 0 || mValues[0] == null || !(mValues[0].getValue() instanceof Number)) ? null : ((Number)mValues[0].getValue()).doubleValue();
		// without a lower bound every finite value is accepted
		double min = (value != null ? value.doubleValue() : -Double.MAX_VALUE);
		double max = (mValues == null || mValues.length <= 1 || mValues[1] == null || !(mValues[1].getValue() instanceof Number)) ? Double.MAX_VALUE :  ((Number)mValues[1].getValue()).doubleValue();
		String message = getDefaultDoubleErrorMessage(language, variableName);
		switch (mValidationOperator) {
		case EQUAL:
			// Double.equals compares bit patterns, so 0.0 and -0.0 count as different here.
			return (value == null || value.equals(doubleValue) ? null : message);
		case LESS:
			return (value == null || doubleValue < value.doubleValue() ? null : message);
		case LESS_OR_EQUAL:
			return (value == null || doubleValue <= value.doubleValue() ? null : message);
		case GREATER:
			return (value == null || doubleValue > value.doubleValue() ? null : message);
		case GREATER_OR_EQUAL:
			return (value == null || doubleValue >= value.doubleValue() ? null : message);
		case NOT_EQUAL:
			return (value == null || !value.equals(doubleValue) ? null : message);
		case BETWEEN: {
			boolean result = doubleValue >= min && doubleValue <= max;
			if (!result) {
				return message;
			}
			return null;
		}
		case NOT_BETWEEN: {
			boolean result = doubleValue < min || doubleValue > max;
			if (!result) {
				return message;
			}
			return null;
		}
		default:
			// ANY never return any error
			return null;
		}
	}

	/**
	 * Compares according to the reference's class. A Double or Float reference compares exact
	 * double bits; any other reference compares longValue() of both, so a Long reference 3 matches
	 * an input of 3.0.
	 */
	private boolean equalNumbers(Number reference, Number value) {
		if (reference instanceof Double || reference instanceof Float) {
			if (Double.doubleToLongBits(reference.doubleValue()) == Double
					.doubleToLongBits(value.doubleValue()))
				return true;
		} else {
			if (reference.longValue() == value.longValue())
				return true;
		}
		return false;
	}
	
	/**
	 * Accepts when any item's value matches the input: by number, by equals, or by a Localizable's
	 * text in validationLanguage (else language). The input is first deserialized to the data
	 * type, so text such as "5" can match a numeric item. Items with a null value are skipped, and
	 * no match returns the not-allowed message.
	 */
	private String validateListValue(String variableName,
			Object value, DataType dataType,
			IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node,
			String nodePath, Language language, Language validationLanguage)
			throws DataNodeProviderException {
		try {
			ValidationValue[] values = null;
			// Any path, not only a DATA_NODE one, routes the lookup through getValues, which
			// returns mValues for every other type.
			if (getDataNodePath() != null) {
				values = getValues(dataNodeProvider);
			} else {
				values = mValues;
			}
			// A null list (no provider, or the provider found no list) falls straight through to
			// the error message.
			if (values != null) {
				value = DataNodeValueSerializer.deserializeValue(value, dataType);
				for (ValidationValue listValue : values) {
					Object val = listValue.getValue();
					if(val == null) {
						continue;
					}
					if (val instanceof Number && value instanceof Number) {
						if (equalNumbers((Number) val, (Number) value)) {
							return null;
						}
					}
					if (val.equals(value)) {
						return null;
					}
					if (val instanceof Localizable) {
						// Without a current language, reaching a Localizable item accepts the
						// value outright.
						if (language == null) {
							// no current language available
							return null;
						}
						val = ((Localizable) val).getValue(
								validationLanguage != null ? validationLanguage
										: language);
						if (val != null && val.equals(value)) {
							return null;
						}
					}
				}
			}
		} catch (DataNodeScriptInProgress e) {
			throw e;
		} catch (DataNodeProviderException e) {
			// falls through to the default error message
		}
		return getDefaultErrorMessage(variableName, dataType,
				dataNodeProvider, node, nodePath, language);
	}

	/**
	 * Starts from every type in declaration order and removes those unsuited to the data type.
	 * None of the shown cases removes ANY_VALUE, so it stays first, which updateByType depends on.
	 * TEXT and any type not listed keep all types, and a null data type throws from the switch.
	 */
	public static ValidationType[] getAllowedValidationTypes(DataType dataType) {
		List<ValidationType> list = new ArrayList<ValidationType>(Arrays
				.asList(ValidationType.values()));
		switch (dataType) {
		case TEXT:
			break;
		case NUMBER:
			list.remove(ValidationType.DATE);
			list.remove(ValidationType.TIME);
			list.remove(ValidationType.TEXT_LENGTH);
			break;
		case DATETIME:
			list.remove(ValidationType.WHOLE_NUMBER);
			list.remove(ValidationType.DECIMAL_NUMBER);
			list.remove(ValidationType.TEXT_LENGTH);
			list.remove(ValidationType.LIST);
			break;
		case BOOLEAN:
			list.remove(ValidationType.WHOLE_NUMBER);
			list.remove(ValidationType.DECIMAL_NUMBER);
			list.remove(ValidationType.DATE);
			list.remove(ValidationType.TIME);
			list.remove(ValidationType.TEXT_LENGTH);
			list.remove(ValidationType.LIST);
			list.remove(ValidationType.PATTERN);
			break;
		}
		return list.toArray(new ValidationType[list.size()]);
	}
	
	/**
	 * EQUAL is offered only for TEXT_LENGTH, and ANY for every other type. ANY_VALUE, LIST and
	 * PATTERN get only ANY. For example, WHOLE_NUMBER gets ANY, LESS, LESS_OR_EQUAL, GREATER,
	 * GREATER_OR_EQUAL, NOT_EQUAL, BETWEEN and NOT_BETWEEN, and TEXT_LENGTH gets the same list
	 * with EQUAL in place of ANY.
	 */
	public static ValidationOperator[] getAllowedValidationOperators(
			ValidationType validationType) {
		List<ValidationOperator> list = new ArrayList<ValidationOperator>(Arrays
				.asList(ValidationOperator.values()));
		if (!ValidationType.TEXT_LENGTH.equals(validationType)) {
			list.remove(ValidationOperator.EQUAL);
		} else {
			list.remove(ValidationOperator.ANY);
		}
		switch (validationType) {
		case ANY_VALUE:
		case LIST:
		case PATTERN:
			return new ValidationOperator[] { ValidationOperator.ANY };
		default:
			return list.toArray(new ValidationOperator[list.size()]);
		}
	}
	
	/**
	 * A null type keeps every control; BOOLEAN leaves only CHECKBOX.
	 */
	public static DataNodeFieldType[] getAllowedDialogFields(DataType dataType) {
		List<DataNodeFieldType> list = new ArrayList<DataNodeFieldType>(Arrays
				.asList(DataNodeFieldType.values()));
		if(dataType != null) {
			switch (dataType) {
			case BOOLEAN:
				list.remove(DataNodeFieldType.DATEFIELD);
				list.remove(DataNodeFieldType.DATETIMEFIELD);
				list.remove(DataNodeFieldType.TIMEFIELD);
				list.remove(DataNodeFieldType.EDITFIELD);
				list.remove(DataNodeFieldType.COMBOBOX);
				list.remove(DataNodeFieldType.RADIOGROUP);
				break;
			case DATETIME:
				list.remove(DataNodeFieldType.CHECKBOX);
				list.remove(DataNodeFieldType.COMBOBOX);
				list.remove(DataNodeFieldType.RADIOGROUP);
				break;
			case NUMBER:
				list.remove(DataNodeFieldType.CHECKBOX);
				list.remove(DataNodeFieldType.DATEFIELD);
				list.remove(DataNodeFieldType.DATETIMEFIELD);
				list.remove(DataNodeFieldType.TIMEFIELD);
				break;
			case TEXT:
				list.remove(DataNodeFieldType.DATEFIELD);
				list.remove(DataNodeFieldType.DATETIMEFIELD);
				list.remove(DataNodeFieldType.TIMEFIELD);
				list.remove(DataNodeFieldType.CHECKBOX);
				break;
			}
		}
		return list.toArray(new DataNodeFieldType[list.size()]);
	}

	/**
	 * Resolves the choices of a node's own rule, reading DATA_NODE items relative to the node's
	 * root. When the list is non-empty, empty values are allowed and the caller asks for it, an
	 * entry with value "" and the given description is put first. A null node, a node without a
	 * rule, and provider failures all give null.
	 */
	public static ValidationValue[] findValidationValues(DataNode dataNode,
			boolean includeEmptyValue, Localizable emptyValueDescription) {
		if (dataNode != null) {
			DataNodeValidation validation = dataNode.getDefinition()
					.getValidation();
			if (validation != null) {
				try {
					ValidationValue[] validationValues = validation
							.getValues(new DataNodeProvider(dataNode
									.getRootNode()));
					if (validationValues != null && validationValues.length > 0
							&& validation.isEmptyValueAllowed()
							&& includeEmptyValue) {
						ArrayList<ValidationValue> list = new ArrayList<ValidationValue>();
						list.add(new ValidationValue("",
								emptyValueDescription));
						for (ValidationValue validationValue : validationValues) {
							list.add(validationValue);
						}
						validationValues = list
								.toArray(new ValidationValue[list.size()]);
					}
					return validationValues;
				} catch (DataNodeProviderException e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps the current type if it still suits the new data type; otherwise it switches to the
	 * first allowed type, which also resets the operator and values. A kept LIST still has its
	 * values cleared. The explicit dialog field is always cleared, so it is derived again from the
	 * type.
	 */
	public void updateByType(DataType dataType) {
		ValidationType[] allowedTypes = getAllowedValidationTypes(dataType);
		boolean needChange = true;
		for (ValidationType type : allowedTypes) {
			if(type.equals(mValidationType)) {
				needChange = false;
				break;
			}
		}
		if(needChange) {
			setValidationType(allowedTypes[0]);
		} else if (mValidationType.equals(ValidationType.LIST)) {
			mValues = null;
		}
		mDialogField = null;
	}

	public Localizable getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(Localizable errorMessage) {
		mErrorMessage = errorMessage;
	}
	
	/**
	 * Null when there is no Script object; validate treats null and empty text alike.
	 */
	public String getScript() {
		return (mScript == null ? null : mScript.getScript());
	}
	
	public Script getScriptObject() {
		return mScript;
	}

	public void setScript(String script) {
		mScript = Script.fromString(script);
	}

	/**
	 * The default message for the current type, replaced by the custom message when both are
	 * non-empty.
	 */
	public String getErrorMessage(String variableName, DataType dataType,
			IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node,
			String nodePath, Language language) {
		String def = getDefaultErrorMessage(variableName,
				dataType, dataNodeProvider, node, nodePath, language);
		return getErrorMessage(def, node, language);
	}

	/**
	 * Builds the message by type. For ANY_VALUE with a TEXT or null data type, the result is ""
	 * when empty values are allowed, and getErrorMessage treats that as no error.
	 */
	public String getDefaultErrorMessage(String variableName,
			DataType dataType,
			IDataNodeProvider dataNodeProvider, AbstractDataNodeDef node,
			String nodePath, Language language) {
		switch (mValidationType) {
		case ANY_VALUE:
			if (DataType.NUMBER.equals(dataType)) {
				return getMessages().errorInvalidNumber(variableName);
			} else if (DataType.DATETIME.equals(dataType)) {
				return getMessages().errorInvalidDateTime(variableName);
			} else if (DataType.BOOLEAN.equals(dataType)) {
				return getMessages().errorInvalidBoolean(variableName);
			}
			return (mEmptyValueAllowed ? ""
					: getDefaultEmptyValueErrorMessage(variableName));
		case WHOLE_NUMBER:
			return getDefaultIntErrorMessage(false, variableName, language);
		case DECIMAL_NUMBER:
			return getDefaultDoubleErrorMessage(language, variableName);
		case DATE:
		case TIME:
			return getDefaultDateErrorMessage(language, variableName);
		case TEXT_LENGTH:
			return getDefaultIntErrorMessage(true, variableName, language);
		case LIST:
		case DATA_NODE: {
			// Lists each item as "description - value", or as whichever of the two is non-empty,
			// joined by ", ". For example, items (1, Yes) and (2, no description) give "Yes - 1,
			// 2". An empty or missing list gives "?" in quotes.
			StringBuilder allowedValues = new StringBuilder();
			try {
				ValidationValue[] values = null;
				if(getDataNodePath() != null) {
					values = getValues(dataNodeProvider);
				} else {
					values = mValues;
				}
				if (values != null && values.length != 0) {
					for (ValidationValue listValue : values) {
						if (listValue == null)
							continue;
						String s = (listValue.getValue() == null ? null
								: listValue.getValue(language)
										.toString());
						String desc = null;
						desc = (listValue.getDescription() == null ? null
								: listValue.getDescription().getValue(
										language));
						if (!Utils.isEmpty(desc)) {
							if (Utils.isEmpty(s)) {
								s = desc;
							} else {
								s = desc + " - " + s;
							}
						}
						if (!Utils.isEmpty(s)) {
							if (allowedValues.length() > 0) {
								allowedValues.append(", ");
							}
							allowedValues.append(s);
						}
					}
				} else {
					allowedValues = new StringBuilder("\"?\"");
				}
			} catch (DataNodeProviderException e) {
			}
			return getMessages().errorNotAllowed(variableName,
					allowedValues.toString());
		}
		case PATTERN: {
			return getMessages().errorPattern(variableName);
		}
		default:
			return "";
		}
	}

	/**
	 * Formats the bounds with the output default for dates or for times; a CurrentDateTimeValue
	 * bound is shown as the today or now text instead.
	 */
	private String getDefaultDateErrorMessage(Language language, String variableName) {
		AbstractValueFormat dateFormat;
		if(mValidationType.equals(ValidationType.DATE)) {
			dateFormat = DateValueFormat.createOutputDefault(language, DateValueFormat.DateValueType.DATE);
		} else {
			dateFormat = DateValueFormat.createOutputDefault(language, DateValueFormat.DateValueType.TIME);
		}
		boolean minCurrent = false, maxCurrent = false;
		Date value = (mValues == null || mValues.length <= 0 || mValues[0] == null || !(mValues[0].getValue() instanceof Date)) ? null : (Date)mValues[0].getValue();
		Date min = value;
		Date max = (mValues == null || mValues.length <= 1 || mValues[1] == null || !(mValues[1].getValue() instanceof Date)) ? null : (Date)mValues[1].getValue();
		String dateStr = value == null ? "\"?\"" : DataNodeValueFormatter.format(dateFormat, value, language);
		if(mValues != null && mValues.length > 0 && mValues[0] != null && mValues[0].getValue() instanceof CurrentDateTimeValue) {
			dateStr = mValidationType.equals(ValidationType.DATE) ? getMessages().today() : getMessages().now();
			minCurrent = true;
		}
		String maxDateStr = max == null ? "\"?\"" : DataNodeValueFormatter.format(dateFormat, max, language);
		if(mValues != null && mValues.length > 1 && mValues[1] != null && mValues[1].getValue() instanceof CurrentDateTimeValue) {
			maxDateStr = mValidationType.equals(ValidationType.DATE) ? getMessages().today() : getMessages().now();
			maxCurrent = true;
		}
		switch (mValidationOperator) {
		case ANY:
			if(mValidationType.equals(ValidationType.DATE)) {
				return getMessages().errorInvalidDateFormat(variableName);
			} else {
				return getMessages().errorInvalidTimeFormat(variableName);
			}
		case EQUAL:
			return getMessages().errorValueEqual(variableName, dateStr);
		case LESS:
			return getMessages().errorValueLess(variableName, dateStr);
		case LESS_OR_EQUAL:
			return getMessages().errorValueLessEqual(variableName, dateStr);
		case GREATER:
			return getMessages().errorValueGreater(variableName, dateStr);
		case GREATER_OR_EQUAL:
			return getMessages().errorValueGreaterEqual(variableName, dateStr);
		case NOT_EQUAL:
			return getMessages().errorValueNotEqual(variableName, dateStr);
		case BETWEEN:
			// With exactly one bound known, the message names only that bound: BETWEEN with only
			// an upper bound reads as less-or-equal to it. With both bounds or neither, the
			// between message is used, showing "?" in quotes for a missing bound.
			if(((min == null && !minCurrent) || (max == null && !maxCurrent)) && (min != null || minCurrent || max != null || maxCurrent)) {
				if(min == null && !minCurrent) {
					return getMessages().errorValueLessEqual(variableName, maxDateStr);
				} else {
					return getMessages().errorValueGreaterEqual(variableName, dateStr);
				}
			} else {
				return getMessages().errorValueBetween(variableName, dateStr, maxDateStr);
			}
		case NOT_BETWEEN:
			// Same choice for NOT_BETWEEN: with only a lower bound the message says the value must
			// be less than it, and with only an upper bound that it must be greater.
			if(((min == null && !minCurrent) || (max == null && !maxCurrent)) && (min != null || minCurrent || max != null || maxCurrent)) {
				if(min == null && !minCurrent) {
					return getMessages().errorValueGreater(variableName, maxDateStr);
				} else {
					return getMessages().errorValueLess(variableName, dateStr);
				}
			} else {
				return getMessages().errorValueNotBetween(variableName, dateStr, maxDateStr);
			}
		}
		return null;
	}

	/**
	 * Double.MIN_VALUE and Double.MAX_VALUE mark a missing lower or upper bound here and are shown
	 * as "?" in quotes; a one-sided BETWEEN or NOT_BETWEEN names only its known bound.
	 */
	private String getDefaultDoubleErrorMessage(Language language, String variableName) {
		Double value = (mValues == null || mValues.length <= 0 || mValues[0] == null || !(mValues[0].getValue() instanceof Number)) ? null : ((Number)mValues[0].getValue()).doubleValue();
		double min = (value != null ? value.doubleValue() : Double.MIN_VALUE);
		double max = (mValues == null || mValues.length <= 1 || mValues[1] == null || !(mValues[1].getValue() instanceof Number)) ? Double.MAX_VALUE :  ((Number)mValues[1].getValue()).doubleValue();
		NumberValueFormat format = NumberValueFormat.createOutputDefault(language);
		format.setThousandSeparator('\0');
		String valueStr = value == null ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(value), language);
		switch (mValidationOperator) {
		case ANY:
			return getMessages().errorInvalidDecimal(variableName);
		case EQUAL:
			return getMessages().errorValueEqual(variableName, valueStr);
		case LESS:
			return getMessages().errorValueLess(variableName, valueStr);
		case LESS_OR_EQUAL:
			return getMessages().errorValueLessEqual(variableName, valueStr);
		case GREATER:
			return getMessages().errorValueGreater(variableName, valueStr);
		case GREATER_OR_EQUAL:
			return getMessages().errorValueGreaterEqual(variableName, valueStr);
		case NOT_EQUAL:
			return getMessages().errorValueNotEqual(variableName, valueStr);
		case BETWEEN: {
			String minStr = (min == Double.MIN_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Double.valueOf(min)), language));
			String maxStr = (max == Double.MAX_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Double.valueOf(max)), language));
			if((min != Double.MIN_VALUE && max != Double.MAX_VALUE) || (min == Double.MIN_VALUE && max == Double.MAX_VALUE)) {
				return getMessages().errorValueBetween(variableName, minStr, maxStr);
			} else {
				if(min != Double.MIN_VALUE) {
					return getMessages().errorValueGreaterEqual(variableName, minStr);
				} else {
					return getMessages().errorValueLessEqual(variableName, maxStr);
				}
			}
		}
		case NOT_BETWEEN: {
			String minStr = (min == Double.MIN_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Double.valueOf(min)), language));
			String maxStr = (max == Double.MAX_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Double.valueOf(max)), language));
			if((min != Double.MIN_VALUE && max != Double.MAX_VALUE) || (min == Double.MIN_VALUE && max == Double.MAX_VALUE)) {
				return getMessages().errorValueNotBetween(variableName, minStr, maxStr);
			} else {
				if(min != Double.MIN_VALUE) {
					return getMessages().errorValueLess(variableName, minStr);
				} else {
					return getMessages().errorValueGreater(variableName, maxStr);
				}
			}
		}
		}
		return null;
	}
	
	/**
	 * For text length, the bounds are shifted so the message can use the strict wording.
	 * LESS_OR_EQUAL 10 is reported through errorLengthLess with 11, and GREATER_OR_EQUAL 3 through
	 * errorLengthGreater with 2. A one-sided BETWEEN is shifted the same way, while NOT_BETWEEN is
	 * left unshifted.
	 */
	private String getDefaultIntErrorMessage(boolean textLength, String variableName, Language language) {
		Long value = (mValues == null || mValues.length <= 0 || mValues[0] == null || !(mValues[0].getValue() instanceof Long)) ? null : (Long)mValues[0].getValue();
		long min = (mValues == null || mValues.length <= 0 || mValues[0] == null || !(mValues[0].getValue() instanceof Long)) ? Long.MIN_VALUE : ((Long)mValues[0].getValue()).longValue();
		long max = (mValues == null || mValues.length <= 1 || mValues[1] == null || !(mValues[1].getValue() instanceof Long)) ? Long.MAX_VALUE :  ((Long)mValues[1].getValue()).longValue();
		if(textLength) {
			if(mValidationOperator.equals(ValidationOperator.LESS_OR_EQUAL)) {
				if(value != null) {
					value = Long.valueOf(value.longValue() + 1);
				}
			} else if(mValidationOperator.equals(ValidationOperator.GREATER_OR_EQUAL)) {
				if(value != null) {
					// A lower length bound of 0 is met by every string, so no message is built and
					// null is returned.
					if(value.longValue() == 0) {
						return null;
					}
					value = Long.valueOf(value.longValue() - 1);
				}
			} else if(mValidationOperator.equals(ValidationOperator.BETWEEN)) {
				if(min != Long.MIN_VALUE && max == Long.MAX_VALUE) {
					if(min == 0) {
						return null;
					}
					min--;
				} else if(min == Long.MIN_VALUE && max != Long.MAX_VALUE) {
					max++;
				}
			}
		}
		NumberValueFormat format = NumberValueFormat.createOutputDefault(language);
		format.setThousandSeparator('\0');
		String valueStr = value == null ? "\"?\"" : DataNodeValueFormatter.format(format, value, language);
		switch (mValidationOperator) {
		case ANY:
			return getMessages().errorInvalidInt(variableName);
		case EQUAL:
			return textLength ? getMessages().errorLengthEqual(variableName, valueStr) : getMessages().errorValueEqual(variableName, valueStr);
		case LESS:
			return textLength ? getMessages().errorLengthLess(variableName, valueStr) : getMessages().errorValueLess(variableName, valueStr);
		case LESS_OR_EQUAL:
			return textLength ? getMessages().errorLengthLess(variableName, valueStr) : getMessages().errorValueLessEqual(variableName, valueStr);
		case GREATER:
			return textLength ? getMessages().errorLengthGreater(variableName, valueStr) : getMessages().errorValueGreater(variableName, valueStr);
		case GREATER_OR_EQUAL:
			return textLength ? getMessages().errorLengthGreater(variableName, valueStr) : getMessages().errorValueGreaterEqual(variableName, valueStr);
		case NOT_EQUAL:
			return textLength ? getMessages().errorLengthNotEqual(variableName, valueStr) : getMessages().errorValueNotEqual(variableName, valueStr);
		case BETWEEN: {
			String minStr = (min == Long.MIN_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Long.valueOf(min)), language));
			String maxStr = (max == Long.MAX_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Long.valueOf(max)), language));
			if((min != Long.MIN_VALUE && max != Long.MAX_VALUE) || (min == Long.MIN_VALUE && max == Long.MAX_VALUE)) {
				return textLength ? getMessages().errorLengthBetween(variableName, minStr, maxStr) : getMessages().errorValueBetween(variableName, minStr, maxStr);
			} else {
				if(min != Long.MIN_VALUE) {
					return textLength ? getMessages().errorLengthGreater(variableName, minStr) : getMessages().errorValueGreaterEqual(variableName, minStr);
				} else {
					return textLength ? getMessages().errorLengthLess(variableName, maxStr) : getMessages().errorValueLessEqual(variableName, maxStr);
				}
			}
		}
		case NOT_BETWEEN: {
			String minStr = (min == Long.MIN_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Long.valueOf(min)), language));
			String maxStr = (max == Long.MAX_VALUE ? "\"?\"" : DataNodeValueFormatter.format(format, DataNodeValueSerializer.serialize(Long.valueOf(max)), language));
			if((min != Long.MIN_VALUE && max != Long.MAX_VALUE) || (min == Long.MIN_VALUE && max == Long.MAX_VALUE)) {
				return textLength ? getMessages().errorLengthNotBetween(variableName, minStr, maxStr) : getMessages().errorValueNotBetween(variableName, minStr, maxStr);
			} else {
				if(min != Long.MIN_VALUE) {
					return textLength ? getMessages().errorLengthLess(variableName, minStr) : getMessages().errorValueLess(variableName, minStr);
				} else {
					return textLength ? getMessages().errorLengthGreater(variableName, maxStr) : getMessages().errorValueGreater(variableName, maxStr);
				}
			}
		}
		}
		return null;
	}

	/**
	 * Starts from the single-type constructor, then copies every field, so the copy validates like
	 * the original.
	 */
	@Override
	public DataNodeValidation clone() {
		DataNodeValidation clone = new DataNodeValidation(mValidationType);
		clone.mDialogField = mDialogField;
		clone.mEmptyValueAllowed = mEmptyValueAllowed;
		clone.mErrorMessage = mErrorMessage;
		clone.mLabel = mLabel;
		clone.mValidationOperator = mValidationOperator;
		clone.mDataNodePath = mDataNodePath; 
		clone.mValues = cloneValidationValues(mValues); 
		clone.mScript = mScript;
		return clone;
	}

	private ValidationValue[] cloneValidationValues(ValidationValue[] values) {
		if(values == null) {
			return null;
		}
		List<ValidationValue> result = new ArrayList<ValidationValue>();
		for(ValidationValue value : values) {
			result.add(value.clone());
		}
		return result.toArray(new ValidationValue[result.size()]);
	}

	/**
	 * Follows the fields used by equals: the operator is left out for ANY_VALUE, LIST and PATTERN,
	 * and a null or empty value array contributes 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mEmptyValueAllowed ? 1231 : 1237);
		result = prime * result
				+ ((mErrorMessage == null) ? 0 : mErrorMessage.hashCode());
		result = prime * result + ((mLabel == null) ? 0 : mLabel.hashCode());
		result = prime
				* result
				+ ((mValidationOperator == null
						|| mValidationType == ValidationType.ANY_VALUE
						|| mValidationType == ValidationType.LIST
						|| mValidationType == ValidationType.PATTERN) ? 0 : mValidationOperator
						.hashCode());
		result = prime
				* result
				+ ((mValidationType == null) ? 0 : mValidationType.hashCode());
		result = prime * result + ((mDataNodePath == null) ? 0 : mDataNodePath.hashCode());
		result = prime * result + ((mValues == null || mValues.length == 0) ? 0 : Arrays.hashCode(mValues));
		return result;
	}

	/**
	 * Compares settings but not the dialog field or the script, so two rules that differ only in
	 * script are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataNodeValidation other = (DataNodeValidation) obj;
		if (mEmptyValueAllowed != other.mEmptyValueAllowed)
			return false;
		if (mErrorMessage == null) {
			if (other.mErrorMessage != null)
				return false;
		} else if (!mErrorMessage.equals(other.mErrorMessage))
			return false;
		if (mValidationType != other.mValidationType)
			return false;
		if(mLabel == null) {
			if(other.mLabel != null) {
				return false;
			}
		} else if(!mLabel.equals(other.mLabel)) {
			return false;
		}
		if (mDataNodePath == null) {
			if (other.mDataNodePath != null)
				return false;
		} else if (other.mDataNodePath != null || !Utils.isEmpty(mDataNodePath)) {
			if(!mDataNodePath.equals(other.mDataNodePath)) {
				return false;
			}
		}
		switch (mValidationType) {
		case ANY_VALUE:
		case LIST:
		case PATTERN:
			break;
		default:
		if (mValidationOperator != other.mValidationOperator)
			return false;
		}
		// Null and empty value arrays count as equal; otherwise the arrays are compared element by
		// element with equals.
		if (other.mValues == null || other.mValues.length == 0) {
			if (mValues != null && mValues.length != 0)
				return false;
		} else if (!Arrays.equals(mValues, other.mValues))
			return false;
		return true;
	}

	/**
	 * Marker value for the current moment, read fresh on each getValue call. As a bound it is
	 * resolved when validation runs and is shown as the today or now text in messages.
	 */
	public static class CurrentDateTimeValue {
		public Date getValue() {
			return new Date();
		}
	}
	
	private static ValidationMessagesService getMessages() {
		return DataUtils.getValidationMessages();
	}

	/**
	 * True only for the state the no-argument constructor leaves, allowing an empty value array
	 * and empty script text; the data node path is not checked, so a rule with only a path still
	 * counts as empty.
	 */
	public boolean isEmpty() {
		if(mValidationType == ValidationType.ANY_VALUE &&
				mValidationOperator == ValidationOperator.ANY &&
				mEmptyValueAllowed &&
				(mValues == null || mValues.length == 0) &&
				Utils.isEmpty(getScript()) &&
				mErrorMessage == null &&
				mLabel == null &&
				mDialogField == null) {
			return true;
		}
		return false;
	}
}
