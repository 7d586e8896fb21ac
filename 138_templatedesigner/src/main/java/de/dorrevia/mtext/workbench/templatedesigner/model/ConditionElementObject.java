package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.editor.model.Condition;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Condition element object represents a single condition like a&gt;5. A condition object may consist
 * of multiple { @see ConditionElementObject }s.
 */
public class ConditionElementObject {
	/**
	 * Holds a mapping of any operator to its negative representation.
	 */
	private static final Map<ConditionOperator, ConditionOperator> NEGATIVE_OPERATORS = new HashMap<ConditionOperator, ConditionOperator>();
	
	/** Operator of the condition element. */
	private ConditionOperator mOperator;
	
	/** Expression to the left of the operator. */
	private String mLeftExpression;
	
	/** Expression to the right of the operator. */
	private String mRightExpression;
	
	/** Condition object the element belongs to. */
	private ConditionObject mParent;
	
	// Initializes the negative operators.
	static {
		// Each comparison maps to its logical complement, not its mirror: LESS negates to
		// GREATER_OR_EQUAL, not to GREATER.
		NEGATIVE_OPERATORS.put(ConditionOperator.EQUAL, ConditionOperator.NOT_EQUAL);
		NEGATIVE_OPERATORS.put(ConditionOperator.NOT_EQUAL, ConditionOperator.EQUAL);
		NEGATIVE_OPERATORS.put(ConditionOperator.LESS, ConditionOperator.GREATER_OR_EQUAL);
		NEGATIVE_OPERATORS.put(ConditionOperator.GREATER_OR_EQUAL, ConditionOperator.LESS );
		NEGATIVE_OPERATORS.put(ConditionOperator.GREATER, ConditionOperator.LESS_OR_EQUAL);
		NEGATIVE_OPERATORS.put(ConditionOperator.LESS_OR_EQUAL, ConditionOperator.GREATER);
	}
	
	/**
	 * Constructor for use of new conditions.
	 * @param parent Parent ConditionObject to which the ConditionElementObject belongs to.
	 */
	public ConditionElementObject(ConditionObject parent) {
		this((Condition)null, parent);
	}
	
	/**
	 * Constructs the ConditionElementObject with the given condition as an data holder.
	 * @param condition Condition the properties are read from, may be null.
	 * @param parent Parent ConditionObject to which the ConditionElementObject belongs to.
	 */
	public ConditionElementObject(Condition condition, ConditionObject parent) {
		mParent = parent;
		load(condition);
	}
	
	/** Fills the properties for the given condition. */
	private void load(Condition condition) {
		// A null condition or any other condition type leaves the operator and both expressions
		// null. So does a Not wrapping anything but a SimpleCondition or an IsEmpty.
		if (condition instanceof Condition.SimpleCondition) {
			loadFromSimpleCondition((Condition.SimpleCondition) condition, false);
		}
		else if (condition instanceof Condition.IsEmpty) {
			mOperator = ConditionOperator.IS_EMPTY;
			// Empty checks have no right operand, so mRightExpression stays null.
			mLeftExpression = ((Condition.IsEmpty)condition).getValue().toString();
		}
		else if (condition instanceof Condition.Not) {
			Condition.Not notCondition = (Condition.Not) condition;
			Condition notConditionValue = notCondition.getValue();
			
			if (notConditionValue instanceof Condition.SimpleCondition) {
				// A negated comparison is stored as its opposite, e.g. not(a < 5) is loaded as a
				// >= 5.
				loadFromSimpleCondition((Condition.SimpleCondition)notConditionValue, true);
			} else if (notConditionValue instanceof Condition.IsEmpty) {
				// not(isEmpty(x)) becomes IS_NOT_EMPTY with only a left expression, because
				// IS_EMPTY has no entry in NEGATIVE_OPERATORS.
				mOperator = ConditionOperator.IS_NOT_EMPTY;
				mLeftExpression = ((Condition.IsEmpty)notConditionValue).getValue().toString();
			}
		}
	}
	
	/**
	 * Reads the parameters from a simple condition. You can decide whether the parameters'
	 * operator shall be negated or not.
	 * @param simpleCondition Condition containing the read data.
	 * @param negateOperator true shall negate the operator in the condition object, false does not modify it.
	 */
	private void loadFromSimpleCondition(Condition.SimpleCondition simpleCondition, boolean negateOperator) {
		if (simpleCondition != null) {
			if (negateOperator)
				mOperator = NEGATIVE_OPERATORS.get(operator2ConditionOperator(simpleCondition.getOperator()));
			else
				mOperator = operator2ConditionOperator(simpleCondition.getOperator());			
			mLeftExpression = simpleCondition.getLValue().toString();
			mRightExpression = simpleCondition.getRValue().toString();
		}
	}
	
	/** Broker method between Condition.Operator and ConditionOperator. */
	private ConditionOperator operator2ConditionOperator(Condition.Operator operator) {
		// Maps by ordinal, so the constants of Condition.Operator must be declared in the same
		// order as the first constants of ConditionOperator. Reordering either enum silently
		// changes the mapping.
		return ConditionOperator.values()[operator.ordinal()];
	}
	
	/**
	 * Returns the operator of the condition element.
	 * @return ConditionElementObject.ConditionOperator of the condition element.
	 */
	public ConditionOperator getOperator() {
		return mOperator;
	}

	/**
	 * Sets the operator of the condition object.
	 * @param operator Operator for the condition object of type ConditionOperator.
	 */
	public void setOperator(ConditionOperator operator) {
		mOperator = operator;
	}
	
	/**
	 * Returns the expression to the left of the operator.
	 * @return String containing the left expression.
	 */
	public String getLeftExpression() {
		return mLeftExpression;
	}

	/**
	 * Sets the left expression.
	 * @param leftExpression String expression to the left of the operator.
	 */
	public void setLeftExpression(String leftExpression) {
		mLeftExpression = leftExpression;
	}

	/**
	 * Returns the expression to the right of the operator.
	 * @return String containing the right expression.
	 */
	public String getRightExpression() {
		return mRightExpression;
	}

	/**
	 * Sets the right expression.
	 * @param rightExpression String expression to the right of the operator.
	 */
	public void setRightExpression(String rightExpression) {
		mRightExpression = rightExpression;
	}


	/**
	 * Returns a string of the condition object.
	 */
	@Override
	public String toString() {
		// Null expressions are appended as "null". For example, left "a", GREATER, right "5" gives
		// "a > 5", and IS_EMPTY with left "a" gives "isEmpty(a)".
		String result = "";
		result += mLeftExpression;

		if (mOperator!= ConditionOperator.IS_EMPTY && mOperator!= ConditionOperator.IS_NOT_EMPTY) {
			result += operatorToString();
			result += mRightExpression;
		}
		
		if (mOperator == ConditionOperator.IS_EMPTY)
			result = "isEmpty(" + result + ")";
		// Wrapping happens after the left expression is built, so IS_NOT_EMPTY with "a" gives "not
		// (isEmpty(a))".
		if (mOperator == ConditionOperator.IS_NOT_EMPTY)
			result = "not (isEmpty(" + result + "))";
		
		return result;
	}
	
	/**
	 * Returns a string for displaying the condition object with all operators translated in
	 * human readable format.
	 * @return String containing the condition object in human readable format. 
	 */
	public String toDescription() {
		String result = "";
		result += mLeftExpression;
		// Unlike toString, the operator text is appended for empty checks too, giving "a <text> "
		// with no right side.
		result += operatorToDescription();
		if (mOperator!= ConditionOperator.IS_EMPTY && mOperator!= ConditionOperator.IS_NOT_EMPTY)
			result += mRightExpression;
		
		return result;
	}
	
	/** Returns the string represenation of the operator. */
	private String operatorToString() {
		// mOperator must be set before this is called, since switching on a null enum throws
		// NullPointerException.
		switch (mOperator) {
		case EQUAL:
			return " = ";
		case NOT_EQUAL:
			return " <> ";
		case LESS:
			return " < ";
		case LESS_OR_EQUAL:
			return " <= ";
		case GREATER:
			return " > ";
		case GREATER_OR_EQUAL:
			return " >= ";
		// toString never reaches this for IS_EMPTY or IS_NOT_EMPTY.
		default:
			return " = ";
		}
			
	}
	
	/** Returns a string for displaying the operator of a condition object in human readable format. */
	private String operatorToDescription() {
		String result;
		
		// get the operator string from the resource_bundle
		switch (mOperator) {
			case EQUAL:
				result = Messages.getString("OperatorEquals");
				break;
			case NOT_EQUAL:
				result = Messages.getString("OperatorNotEquals");
				break;
			case LESS:
				result = Messages.getString("OperatorLess");
				break;
			case LESS_OR_EQUAL:
				result = Messages.getString("OperatorLessOrEquals");
				break;
			case GREATER:
				result = Messages.getString("OperatorGreater");
				break;
			case GREATER_OR_EQUAL:
				result = Messages.getString("OperatorGreaterOrEquals");
				break;
			case IS_EMPTY:
				result = Messages.getString("OperatorIsEmpty");
				break;
			case IS_NOT_EMPTY:
				result = Messages.getString("OperatorIsNotEmpty");
				break;
			default:
				result = "";
		}
		// Padded on both sides so that left, operator and right read as separate words.
		return " " + result + " ";
	}

	/**
	 * Gets the conditionObject this ConditionElementObject belongs to.
	 * @return ConditionObject the element belongs to.
	 */
	public ConditionObject getParent() {
		return mParent;
	}

	/**
	 * Operators supported by the condition element object. 
	 */
	public static enum ConditionOperator {
		EQUAL,           // =
		NOT_EQUAL,       // <>
		LESS,            // <
		LESS_OR_EQUAL,   // <=
		GREATER,         // >
		GREATER_OR_EQUAL,// >=
		IS_EMPTY,		 // isEmpty
		IS_NOT_EMPTY	 // not(isEmpty())
	}
}
