/*
 * Models a flat chain of conditions joined by logical operators, where the operator at index i
 * links condition i to condition i+1. Both lists are created lazily by addCondition, the only way
 * to grow them. unwind collapses a one-element chain into its inner condition. toString renders
 * the chain as a parenthesized expression, and removeRootParentheses strips that outer pair.
 */
package de.dorrevia.mtext.tonic.data.script.model;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ComplexCondition implements Condition {
	private List<Condition> mConditions;
	private List<LogicalOperator> mOperators;
	
	public ComplexCondition() {
	}

	@Override
	public boolean isSimple() {
		return false;
	}

	@Override
	public boolean isValid() {
		// Validity rests only on the child conditions. The number of operators is not checked, and
		// a chain with no list yet counts as valid.
		if (mConditions != null && !mConditions.stream().allMatch(e -> e.isValid())) {
			return false;
		}
		return true;
	}
	
	@Override
	public Condition unwind() {
		// An empty chain has no condition to stand for, so callers get null rather than this.
		if (isEmpty()) {
			return null;
		}
		if (mConditions.size() == 1) {
			// Unwinding the sole child lets nested one-element chains like ((a)) reduce all the
			// way to a.
			return mConditions.get(0).unwind();
		} else {
			return this;
		}
	}
	
	public boolean isEmpty() {
		return Utils.isEmpty(mConditions);
	}
	
	public List<Condition> getConditions() {
		// The view is read-only, so the lists can only grow through addCondition and keep their
		// pairing.
		return mConditions == null ? Collections.emptyList() : Collections.unmodifiableList(mConditions);
	}
	
	public List<LogicalOperator> getOperators() {
		return mOperators == null ? Collections.emptyList() : Collections.unmodifiableList(mOperators);
	}
	
	public void addCondition(Condition condition, LogicalOperator logicalOperator) {
		// only add condition, if it is not null; the operator is only added together with a condition
		if (condition != null) {
			// A null operator still stores the condition: addCondition(a, op) then addCondition(b,
			// null) gives conditions [a, b] and operators [op].
			addCondition(condition);
			if (logicalOperator != null) {
				addOperator(logicalOperator);
			}
		}
	}
	
	private void addCondition(Condition condition) {
		if (mConditions == null) {
			mConditions = new ArrayList<>();
		}
		mConditions.add(condition);
	}

	private void addOperator(LogicalOperator logicalOperator) {
		if (mOperators == null) {
			mOperators = new ArrayList<>();
		}
		mOperators.add(logicalOperator);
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
		ComplexCondition other = (ComplexCondition) obj;
		if (!Objects.equals(mConditions, other.mConditions)) {
			return false;
		}
		if (!Objects.equals(mOperators, other.mOperators)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mConditions == null ? 0 : mConditions.hashCode());
		result = prime * result + (mOperators == null ? 0 : mOperators.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// A chain renders only once both lists exist, that is after at least one condition was
		// added together with an operator.
		if (mConditions == null || mOperators == null) {
			return "";
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append('(');
			for (int i = 0; i < mConditions.size(); i++) {
				builder.append(mConditions.get(i).toString());
				// Stops after the last condition once the operators run out, so [a, b] with [op]
				// yields "(a op b)" with no trailing operator.
				if (i >= mOperators.size()) {
					break;
				}
				builder.append(' ');
				builder.append(mOperators.get(i).getString());
				builder.append(' ');
			}
			builder.append(')');
			return builder.toString();
		}
	}
	
	public static String removeRootParentheses(String script) {
		// Drops the first and last character whenever the script opens with '(', so "(a op b)"
		// becomes "a op b".
		if (script != null && script.startsWith("(")) {
			return script.substring(1, script.length() - 1);
		} else {
			return script;
		}
	}
}
