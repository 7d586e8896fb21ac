package de.dorrevia.mtext.tonic.data.script.model;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Conditions joined left to right by logical operators; operator i stands between condition i and
 * condition i+1. Both lists stay null until the first add.
 */
public class ComplexCondition implements Condition {

    private List<Condition> mConditions;
    private List<LogicalOperator> mOperators;

    // Condition impl

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Condition#isSimple()
     */
    @Override
    public boolean isSimple() {
        return false;
    }

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Condition#isValid()
     */
    @Override
    public boolean isValid() {
        // A condition that was never filled counts as valid, since only the children are checked.
        // An empty list also passes.
        return mConditions == null || mConditions.stream().allMatch(Condition::isValid);
    }

    /**
     * {@inheritDoc}
     *
     * @see de.dorrevia.mtext.tonic.data.script.model.Condition#unwind()
     */
    @Override
    public Condition unwind() {
        // Empty means a null list or no conditions. This yields null, as the interface allows.
        if (isEmpty()) {
            return null;
        }
        // A single child is unwrapped recursively and any operator stored with it is dropped, e.g.
        // ((a)) becomes a.
        if (mConditions.size() == 1) {
            return mConditions.get(0).unwind();
        }
        return this;
    }

    /**
     * Checks if this complex condition is empty.
     *
     * @return <code>true</code> if this complex condition is empty.
     */
    public boolean isEmpty() {
        return Utils.isEmpty(mConditions);
    }

    // impl

    /**
     * Gets all conditions by this complex condition.
     *
     * @return All conditions or an empty list.
     */
    public List<Condition> getConditions() {
        // Read-only views: later adds show through them, but callers cannot modify the lists.
        return mConditions == null ? Collections.emptyList() : Collections.unmodifiableList(mConditions);
    }

    /**
     * Gets all logical operators to compute these conditions.
     *
     * @return All logical operators or an empty list.
     */
    public List<LogicalOperator> getOperators() {
        return mOperators == null ? Collections.emptyList() : Collections.unmodifiableList(mOperators);
    }

    /**
     * Adds the specified condition and in case an operator is available also the logical operator to
     * compute the resulting condition.
     *
     * @param condition the condition to be added.
     * @param operator  the logical operator to compute the resulting combination.
     */
    public void addCondition(Condition condition, LogicalOperator operator) {
        // A null condition is ignored together with its operator, so the two lists stay aligned.
        // The last condition is added with a null operator, since nothing follows it.
        if (condition != null) {
            addCondition(condition);
            if (operator != null) {
                addOperator(operator);
            }
        }
    }

    /**
     * Adds a condition only.
     *
     * @param condition the condition.
     */
    private void addCondition(Condition condition) {
        if (mConditions == null) {
            mConditions = new ArrayList<>();
        }
        mConditions.add(condition);
    }

    /**
     * Adds a logical operator.
     *
     * @param operator the operator to add.
     */
    private void addOperator(LogicalOperator operator) {
        if (mOperators == null) {
            mOperators = new ArrayList<>();
        }
        mOperators.add(operator);
    }

    // java object

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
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
        return Objects.equals(mOperators, other.mOperators);
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mConditions == null ? 0 : mConditions.hashCode());
        result = prime * result + (mOperators == null ? 0 : mOperators.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Without conditions nothing is printed.
        if (mConditions == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();

        builder.append('(');
        // Example: conditions a, b, c with operators AND, OR print as (a && b || c).
        for (int i = 0; i < mConditions.size(); i++) {
            builder.append(mConditions.get(i).toString());
            if (mOperators == null || i >= mOperators.size()) {
                break;
            }
            builder.append(' ');
            builder.append(mOperators.get(i).getString());
            builder.append(' ');
        }
        builder.append(')');
        return builder.toString();
    }

    // util

    /**
     * Utility method to remove the parentheses at the beginning and the end.
     *
     * @param script the script from which the parentheses should be removed.
     * @return The script without the parentheses.
     */
    public static String removeRootParentheses(String script) {
        // Drops the first and last character whenever the script starts with "(", without checking
        // the last one, e.g. "(a && b)" becomes "a && b".
        if (script != null && script.startsWith("(")) {
            return script.substring(1, script.length() - 1);
        }
        return script;
    }
}
