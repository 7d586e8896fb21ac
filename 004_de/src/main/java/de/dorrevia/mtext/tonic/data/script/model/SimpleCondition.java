/*
 * Represents one immutable comparison of a left operand with an optional right operand and renders
 * it as script text. isValid enforces the arity that Operator defines, and getVariable and
 * getLiteral pick out the operand of each kind. toString writes infix operators with spaces and
 * method-style operators as a call on the left operand. For case-insensitive operators it appends
 * lowercasing to each operand.
 */
package de.dorrevia.mtext.tonic.data.script.model;

import java.util.Objects;

public class SimpleCondition implements Condition {
	private final Operand mLeftOperand;
	private final Operand mRightOperand;
	private final Operator mOperator;
	
	public SimpleCondition(Operand leftOperand, Operand rightOperand, Operator operator) {
		mLeftOperand = leftOperand;
		mRightOperand = rightOperand;
		mOperator = operator;
	}

	@Override
	public boolean isSimple() {
		return true;
	}

	@Override
	public boolean isValid() {
		// With a left operand present, EMPTY plus a right operand is invalid, and so is LESS
		// without one.
		if (mLeftOperand == null)
			return false;
		// right operand must be empty, if operator is missing or one of EMPTY or NOT_EMPTY
		else if (mOperator != null && !Operator.isSingleOperandOperator(mOperator))
			return mRightOperand != null;
		else
			return mRightOperand == null;
	}
	
	public Operand getLeftOperand() {
		return mLeftOperand;
	}
	
	public Operand getRightOperand() {
		return mRightOperand;
	}
	
	public Operator getOperator() {
		return mOperator;
	}
	
	public Variable getVariable() {
		// The left operand wins, so a condition comparing two variables returns the left one.
		if (mLeftOperand instanceof Variable) {
			return (Variable) mLeftOperand;
		} else if (mRightOperand instanceof Variable) {
			return (Variable) mRightOperand;
		} else {
			return null;
		}
	}
	
	public Literal getLiteral() {
		if (mLeftOperand instanceof Literal) {
			return (Literal) mLeftOperand;
		} else if (mRightOperand instanceof Literal) {
			return (Literal) mRightOperand;
		} else {
			return null;
		}
	}
	
	@Override
	public Condition unwind() {
		// a simple condition has nothing to unwind
		return this;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SimpleCondition other = (SimpleCondition) obj;
		if (!Objects.equals(mLeftOperand, other.mLeftOperand)) {
			return false;
		}
		if (!Objects.equals(mRightOperand, other.mRightOperand)) {
			return false;
		}
		if (mOperator != other.mOperator) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mLeftOperand == null ? 0 : mLeftOperand.hashCode());
		result = prime * result + (mRightOperand == null ? 0 : mRightOperand.hashCode());
		result = prime * result + (mOperator == null ? 0 : mOperator.hashCode());
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (mLeftOperand != null) {
			appendOperand(mLeftOperand, builder);
		}
		if (mOperator != null) {
			// Single-operand and method-style operators attach with a dot, as in x.isEmpty() or
			// x.startsWith; all others attach with a space, as in x < y.
			builder.append(Operator.isSingleOperandOperator(mOperator) || Operator.isMethodParameterOperator(mOperator) ? '.' : ' ');
			builder.append(mOperator.getString());
		}
		if (mRightOperand != null) {
			// A variable x, a literal a and STARTS_WITH_CASE_INSENSITIVE give
			// x.valueOf().toLowerCase().startsWith('a'.toLowerCase()).
			if (mOperator != null && Operator.isMethodParameterOperator(mOperator)) {
				builder.append('(');
				appendOperand(mRightOperand, builder);
				builder.append(')');
			} else {
				builder.append(' ');
				appendOperand(mRightOperand, builder);
			}
		}
		return builder.toString();
	}

	private void appendOperand(Operand operand, StringBuilder builder) {
		builder.append(operand.toString());
		// The suffix goes after the operand text, so it chains onto whatever calls the operand
		// already carries.
		if (mOperator != null && Operator.isCaseInsensitive(mOperator)) {
			setLowerCase(operand, builder);
		}
	}

	private void setLowerCase(Operand operand, StringBuilder builder) {
		// Returning early keeps a Literal built with the lowercase flag, whose toString already
		// ends in .toLowerCase(), from getting the call twice.
		if (operand.isLowerCase()) {
			// already lower case
			return;
		}
		String value = operand.toString();
		// Only Variables get .valueOf() before lowercasing, and a name already ending in
		// .valueOf() does not get it a second time.
		if (operand instanceof Variable && !value.endsWith(".valueOf()")) {
			builder.append(".valueOf()");
		}
		builder.append(".toLowerCase()");
	}
}
