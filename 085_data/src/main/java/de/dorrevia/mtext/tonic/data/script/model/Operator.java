package de.dorrevia.mtext.tonic.data.script.model;

import de.dorrevia.mtext.tonic.data.DataType;

/**
 * Comparison operators of a SimpleCondition. Each case-insensitive variant prints the same symbol
 * as its case-sensitive twin; the difference appears only as toLowerCase calls that
 * SimpleCondition adds to the operands.
 */
public enum Operator {
    EQUAL {
        @Override
        public String getString() {
            return "==";
        }
    },
    EQUAL_CASE_INSENSITIVE {
        @Override
        public String getString() {
            return "==";
        }
    },
    NOT_EQUAL {
        @Override
        public String getString() {
            return "!=";
        }
    },
    NOT_EQUAL_CASE_INSENSITIVE {
        @Override
        public String getString() {
            return "!=";
        }
    },
    STARTS_WITH {
        @Override
        public String getString() {
            return "startsWith";
        }
    },
    STARTS_WITH_CASE_INSENSITIVE {
        @Override
        public String getString() {
            return "startsWith";
        }
    },
    ENDS_WITH {
        @Override
        public String getString() {
            return "endsWith";
        }
    },
    ENDS_WITH_CASE_INSENSITIVE {
        @Override
        public String getString() {
            return "endsWith";
        }
    },
    CONTAINS {
        @Override
        public String getString() {
            return "includes";
        }
    },
    CONTAINS_CASE_INSENSITIVE {
        @Override
        public String getString() {
            return "includes";
        }
    },
    LESS {
        @Override
        public String getString() {
            return "<";
        }
    },
    LESS_OR_EQUAL {
        @Override
        public String getString() {
            return "<=";
        }
    },
    GREATER {
        @Override
        public String getString() {
            return ">";
        }
    },
    GREATER_OR_EQUAL {
        @Override
        public String getString() {
            return ">=";
        }
    },
    EMPTY {
        @Override
        public String getString() {
            return "isEmpty()";
        }
    },
    NOT_EMPTY {
        @Override
        public String getString() {
            return "notEmpty()";
        }
    };

    /**
     * Gets the operator as it is written into the javascript condition.
     *
     * @return The javascript operator represented by this enum.
     */
    public abstract String getString();

    /**
     * Returns the JavaScript symbol, not the constant name, so Operator.valueOf(op.toString())
     * throws. Use name() to store or look up a constant.
     */
    @Override
    public String toString() {
        return getString();
    }

    // util

    /**
     * Checks if the specified operator has only one operand.
     *
     * @param operator the operator to check.
     * @return <code>true</code> if the operator has only one operand.
     */
    public static boolean isSingleOperandOperator(Operator operator) {
        // A null operator throws NullPointerException here, as in every switch on the operator
        // below.
        switch (operator) {
            // These print as a method call on the left operand, e.g. x.isEmpty(), with no right
            // operand.
            case EMPTY:
            case NOT_EMPTY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if the specified operator is a method which is separated from its variable by the
     * character "." (dot) and takes its right operand (other operand) in parentheses.
     *
     * @param operator the operator to check.
     * @return <code>true</code> if the operator has dot left to the operator and parentheses to the right
     * of it otherwise <code>false</code>.
     */
    public static boolean isMethodParameterOperator(Operator operator) {
        switch (operator) {
            // Printed as x.startsWith(y), with the right operand inside the parentheses.
            case STARTS_WITH:
            case STARTS_WITH_CASE_INSENSITIVE:
            case ENDS_WITH:
            case ENDS_WITH_CASE_INSENSITIVE:
            case CONTAINS:
            case CONTAINS_CASE_INSENSITIVE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks if the operator is a case insensitive operator.
     *
     * @param operator the operator to check.
     * @return <code>true</code> if the operator is case insensitive.
     */
    public static boolean isCaseInsensitive(Operator operator) {
        switch (operator) {
            case STARTS_WITH_CASE_INSENSITIVE:
            case ENDS_WITH_CASE_INSENSITIVE:
            case CONTAINS_CASE_INSENSITIVE:
            case EQUAL_CASE_INSENSITIVE:
            case NOT_EQUAL_CASE_INSENSITIVE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Gets the case insensitive operator (or the operator itself if it has no case insensitive variation).
     *
     * @param operator the current operator.
     * @return The case insensitive operator or the current operator.
     */
    public static Operator getCaseInsesitive(Operator operator) {
        switch (operator) {
            // Only the five string comparisons have a case-insensitive twin. Ordering and
            // emptiness operators come back unchanged.
            case STARTS_WITH:
                return STARTS_WITH_CASE_INSENSITIVE;
            case ENDS_WITH:
                return ENDS_WITH_CASE_INSENSITIVE;
            case CONTAINS:
                return CONTAINS_CASE_INSENSITIVE;
            case EQUAL:
                return EQUAL_CASE_INSENSITIVE;
            case NOT_EQUAL:
                return NOT_EQUAL_CASE_INSENSITIVE;
            default:
                return operator;
        }
    }

    /**
     * Gets the operator for the specified type.
     *
     * @param current the current operator (might be null).
     * @param type    the data type of the data node referenced by the variable in the other operand.
     * @return The supported operator or <code>null</code> if the current one is <code>null</code>.
     */
    public static Operator resolveOperator(Operator current, DataType type) {
        if (current == null) {
            return null;
        }
        // A null type throws NullPointerException, but only after the null check on current.
        switch (type) {
            case BOOLEAN:
                // Booleans allow only equality: anything else, LESS included, becomes EQUAL.
                return EQUAL != current && NOT_EQUAL != current ? EQUAL : current;
            case TEXT:
                return current;
            default:
                // Non-text types get no case folding. NOT_EQUAL_CASE_INSENSITIVE becomes
                // NOT_EQUAL, every other case-insensitive variant becomes EQUAL; all other
                // operators are kept.
                if (NOT_EQUAL_CASE_INSENSITIVE == current) {
                    return NOT_EQUAL;
                }
                return isCaseInsensitive(current) ? EQUAL : current;
        }
    }
}
