package de.dorrevia.mtext.tonic.data.script.model;

/**
 * Joins conditions in ComplexCondition; getString gives the JavaScript operator printed between
 * them.
 */
public enum LogicalOperator {
    AND {
        @Override
        public String getString() {
            return "&&";
        }
    },
    OR {
        @Override
        public String getString() {
            return "||";
        }
    };

    /**
     * Gets the operator as a javascript string.
     *
     * @return The javascript logical operator.
     */
    public abstract String getString();
}
