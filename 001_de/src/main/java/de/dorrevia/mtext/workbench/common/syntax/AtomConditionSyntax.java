package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.ComparisionType;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.util.HashMap;

/**
 * Syntax element representing the ".IF* <VAR>,<COM>,<operand>" command.
 */
public class AtomConditionSyntax extends AtomMTextSyntax {

	/**
	 * These keys feed PROPERTY_NAMES as well as the get/set dispatch, so the spellings must stay
	 * identical in all three places.
	 */
	private static final String EXPRESSION = "expression";
	private static final String COMPARISION = "comparision";
	private static final String VARIABLE = "variable";
	private static final String CONDITION_TYPE = "conditionType";

	/**
	 * The operation code per condition type
	 */
	private static final HashMap<ConditionType, MTextCommand> OP_CODES = new HashMap<>();
	static {
		// Every ConditionType passed to the first constructor or used by generateLine needs an
		// entry here. A missing one makes the constructor throw a NullPointerException and makes
		// the line start with "null".
		OP_CODES.put(ConditionType.CONDITION_IF, MTextCommand.IF);
		OP_CODES.put(ConditionType.CONDITION_IFN, MTextCommand.IFN);
		OP_CODES.put(ConditionType.CONDITION_AND, MTextCommand.AND);
		OP_CODES.put(ConditionType.CONDITION_ANN, MTextCommand.ANN);
		OP_CODES.put(ConditionType.CONDITION_OR, MTextCommand.OR);
		OP_CODES.put(ConditionType.CONDITION_ORN, MTextCommand.ORN);
		OP_CODES.put(ConditionType.CONDITION_NOT, MTextCommand.NOT);
	}


	/**
	 * The parameters of this element
	 */
	private ConditionParameters mParameters;

	/**
	 * Creates this element with the passed values.
	 * 
	 * @param parent the parent syntax element
	 * @param snippet the source snippet to use
	 * @param type the condition type
	 * @param variable the variable to check against an expression
	 * @param comparision the comparison operator between variable and expression/constant
	 * @param value the value (expression/constant) to check for
	 */
	public AtomConditionSyntax(ISyntaxElement parent, ISourceSnippet snippet,
			ConditionType type, VariableName variable, ComparisionType comparision, String value) {
		// The type must be in OP_CODES, because its command is dereferenced for the tag before the
		// parameters are stored.
		super(parent, snippet, OP_CODES.get(type), OP_CODES.get(type).toString() + uniqueTagIdent());

		mParameters = new ConditionParameters(type, variable, comparision, value);

		setSortOrder(0);
	}

	/**
	 * Creates this element with the passed values.
	 * 
	 * @param parent the parent syntax element
	 * @param snippet the source snippet to use
	 * @param parameters the condition parameters
	 */
	public AtomConditionSyntax(ISyntaxElement parent, ISourceSnippet snippet, ConditionParameters parameters) {
		// Here the command and tag are always IF. The generated line, however, takes its command
		// from the type held in the parameters.
		super(parent, snippet, MTextCommand.IF, MTextCommand.IF.getValue() + uniqueTagIdent());

		// The parameters object is stored as passed. Every getter dereferences it, so it must not
		// be null.
		mParameters = parameters;
		setSortOrder(0);
	}



	/**
	 * Generates the line for this element. See base class for description.
	 */
	@Override
	String generateLine() {
		// Unlike the other elements there is no empty check, so a line is always built. Format:
		// command, space, variable, comma, comparison ident, comma, value. For example: "<cmd>
		// <var>,<ident>,5".
		StringBuffer result = new StringBuffer();

		result.append(OP_CODES.get(getType()));
		result.append(" ");
		result.append(getVariable().toMTextString());
		result.append(",");
		result.append(getComparision().getMTextIdent());
		result.append(",");
		// The value is appended verbatim, without quoting.
		result.append(getValue());

		return result.toString();
	}

	/**
	 * Returns the condition type.
	 * 
	 * @return the condition type
	 */
	public ConditionType getType() {
		return mParameters.getType();
	}

	/**
	 * Sets the condition type.
	 * 
	 * @param type the new condition type
	 */
	public void setType(ConditionType type) {
		// Every single-field change builds a new parameters object and goes through setParameters.
		// The equality check and the snippet update therefore happen in one place.
		setParameters(mParameters.modifyType(type));
	}

	/**
	 * Returns the variable that should be checked.
	 * 
	 * @return the variable to check
	 */
	public VariableName getVariable() {
		return mParameters.getVariable();
	}

	/**
	 * Sets the variable that should be checked.
	 * 
	 * @param variable the new variable to check
	 */
	public void setVariable(VariableName variable) {
		setParameters(mParameters.modifyVariable(variable));
	}

	/**
	 * Returns the comparision operator with which the operand should be checked.
	 * 
	 * @return the comparision operator that is used
	 */
	public ComparisionType getComparision() {
		return mParameters.getComparison();
	}

	/**
	 * Sets the comparision operator that should be used.
	 * 
	 * @param comparision the comparision operator to use
	 */
	public void setComparision(ComparisionType comparision) {
		setParameters(mParameters.modifyComparision(comparision));
	}

	/**
	 * Returns the value operand that should be checked against the variable.
	 * 
	 * @return the constant/expression to check
	 */
	public String getValue() {
		return mParameters.getValue();
	}

	/**
	 * Sets the value that should be taken for checking the variable.
	 * 
	 * @param value the constant/expression to check
	 */
	public void setValue(String value) {
		setParameters(mParameters.modifyValue(value));
	}

	/**
	 * The parameters for this element.
	 *
	 * @return the parameters of this element
	 */
	public ConditionParameters getParameters() {
		return mParameters;
	}

	/**
	 * Sets the parameters for this element.
	 *
	 * @param parameters the parameters for this element
	 */
	public void setParameters(ConditionParameters parameters) {
		// A null current value always accepts the new parameters. Otherwise equals() decides, and
		// equal parameters leave the element untouched.
		if (mParameters == null || !mParameters.equals(parameters)) {
			mParameters = parameters;

			modified();
			updateSnippet(true);
		}
	}

	/**
	 * Returns a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public Object getPropertyValue(String propertyName) {
		// Values are returned as the objects themselves, not wrapped through toObject.
		if (CONDITION_TYPE.equals(propertyName)) {
			return getType();
		}
		if (VARIABLE.equals(propertyName)) {
			return getVariable();
		}
		if (COMPARISION.equals(propertyName)) {
			return getComparision();
		}
		if (EXPRESSION.equals(propertyName)) {
			return getValue();
		}

		return null;
	}

	/**
	 * Sets a property that corresponds to the property name. See base class
	 * for description.
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value) {
		// The value is cast directly, so a value of the wrong type throws a ClassCastException. At
		// most one branch runs.
		if (CONDITION_TYPE.equals(propertyName)) {
			setType((ConditionType)value);
		} else if (VARIABLE.equals(propertyName)) {
			setVariable((VariableName)value);
		} else if (COMPARISION.equals(propertyName)) {
			setComparision((ComparisionType)value);
		} else if (EXPRESSION.equals(propertyName)) {
			setValue((String)value);
		}
	}


	/*
	 * Property descriptors
	 */
	private static final String PROPERTY_NAMES[] = {
			CONDITION_TYPE,
			VARIABLE,
			COMPARISION,
			EXPRESSION,
	};
	/**
	 * The order must match PROPERTY_NAMES index by index.
	 */
	private static final Class<?> PROPERTY_CLASSES[] = {
			ConditionType.class,
			VariableName.class,
			ComparisionType.class,
			String.class,
	};

	/**
	 * Returns the names of all properties of this element. See base class for description.
	 */
	@Override
	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	/**
	 * Returns the classes of all properties of this element. See base class for description.
	 */
	@Override
	public Class<?>[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	/**
	 * Does this element represent a global element? See base class for description.
	 */
	@Override
	boolean isGlobalValue() {
		return false;
	}
}
