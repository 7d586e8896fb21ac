/*
 * Models a switch term as values that evaluate to strings from the configuration, the variable
 * values, the parent part and the document offset. A SimpleCondition concatenates the results of
 * its values in order. A Value is a constant string, a variable looked up in the variable values,
 * or a numeric wrapper that normalises another value's result through MTextNumber. A condition may
 * keep its source text, which toMTextString prefers over the generated form.
 */
package de.dorrevia.mtext.editor.model;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Term of switch.
 */
public abstract class SwitchCondition {
    private String mOriginalCondition;

    public void setOriginalCondition(String condition) {
        mOriginalCondition = condition;
    }

    public String getOriginalCondition() {
        return mOriginalCondition;
    }

    /**
     * Returns the stored source text when it is set. Otherwise it returns the toString form, for
     * example var(x).a for variable x followed by the constant a.
     */
    public String toMTextString() {
        return mOriginalCondition == null ? toString() : mOriginalCondition;
    }

    public abstract String evaluate(MTextConfiguration context, VariableValues variables, AbstractDocumentPart parent, int position)
            throws MTextFormatException;

    public abstract boolean isEmpty();

    public static class SimpleCondition extends SwitchCondition {
        private final ArrayList<Value> mCondition;

        /**
         * Keeps the given list itself, not a copy, so later add calls also change the caller's
         * list.
         */
        public SimpleCondition(ArrayList<Value> term) {
            this.mCondition = term;
        }

        public SimpleCondition() {
            this.mCondition = new ArrayList<Value>();
        }

        @Override
        public String evaluate(MTextConfiguration context, VariableValues variables, AbstractDocumentPart parent, int position)
                throws MTextFormatException {
            StringBuilder result = new StringBuilder();
            // Values are evaluated in order and joined without a separator, so a variable valued
            // 12 followed by the constant b yields 12b. An empty condition yields the empty
            // string. An exception from any value stops evaluation and propagates.
            for (int i = 0; i < this.mCondition.size(); ++i) {
                String evaluate = this.mCondition.get(i).evaluate(context, variables, parent, position);
                result.append(evaluate);
            }
            return result.toString();

        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            // The dot separator exists only in this display form; evaluate concatenates without
            // it.
            for (int i = 0; i < this.mCondition.size(); ++i) {
                if (i != 0) {
                    result.append(".");
                }

                result.append(this.mCondition.get(i).toString());
            }

            return result.toString();
        }

        public void add(Value value) {
            this.mCondition.add(value);
        }

        @Override
        public boolean isEmpty() {
            return this.mCondition.isEmpty();
        }
    }

    /**
     * Any value of a switch for comparison.
     */
    public abstract static class Value {
        /**
         * Converts this value according to configuration and variables to string representation.
         * 
         * @param context
         *            configuration.
         * @param variables
         *            Values of variables.
         * @param parent
         *            parent to executing section.
         * @param position
         *            offset in document.
         * @return string representation of this value.
         * @throws MTextFormatException
         *             conversion to string failed.
         */
        public abstract String evaluate(MTextConfiguration context, VariableValues variables, AbstractDocumentPart parent, int position)
                throws MTextFormatException;
    }

    /**
     * Constant string value in a switch for comparison.
     */
    public static class StringCondition extends Value {
        private String mValue;

        public StringCondition(String value) {
            this.mValue = value;
        }

        @Override
        public String evaluate(MTextConfiguration context, VariableValues variables, AbstractDocumentPart parent, int position)
                throws MTextFormatException {
            return mValue;
        }

        @Override
        public String toString() {
            return this.mValue;
        }
    }

    /**
     * Wraps another value whose result must read as a number.
     */
    public static class NumericConditon extends Value {
        private final Value mValue;

        /**
         * Constructor.
         * 
         * @param variable
         *            value which is numerically compared.
         */
        public NumericConditon(Value variable) {
            this.mValue = variable;
        }

        @Override
        public String evaluate(MTextConfiguration context, VariableValues variables, AbstractDocumentPart parent, int position)
                throws MTextFormatException {
            String number = this.mValue.evaluate(context, variables, parent, position);
            // An empty result counts as zero instead of failing the parse.
            if (number.isEmpty()) {
                return "0";
            }

            MTextNumber mtextNumber;
            try {
                // Parsing uses the document position and the configuration. Only
                // NumberFormatException is converted here, and the result returned is
                // MTextNumber's string form rather than the raw text.
                mtextNumber = MTextNumber.fromString(number, position, context);
            } catch (NumberFormatException e) {
                throw newNumericConditionEvaluationException(this.mValue, number);
            }

            return mtextNumber.toString();
        }

        private NumericConditionEvaluationException newNumericConditionEvaluationException(Value switchValue, String value) {
            // Builds a fixed English message and a localized one from the
            // NUMERIC_CONDITION_EVALUATION_FAILED pattern. Both are filled with the expression's
            // toString as {0} and the evaluated text as {1}.
            return new NumericConditionEvaluationException(MessageFormat.format("Numeric Condition evaluation failed. "
                    + "Expression \"{0}\" is not numeric, its value is \"{1}\".", new Object[] { switchValue.toString(), value }),
                    MessageFormat.format(Localizator.getMessage("NUMERIC_CONDITION_EVALUATION_FAILED"), new Object[] {
                            switchValue.toString(), value }));
        }

        @Override
        public String toString() {
            return "numeric(" + this.mValue + ")";
        }
    }

    /**
     * Variable in a switch for comparison.
     */
    public static class Variable extends Value {
        private VariableName mVariable;

        public Variable(VariableName variable) {
            this.mVariable = variable;
        }

        @Override
        public String evaluate(MTextConfiguration context, VariableValues variables, AbstractDocumentPart parent, int position)
                throws MTextFormatException {
            // Resolved from the variable values at this position and parent; the configuration is
            // not consulted.
            return variables.valueOf(this.mVariable, position, parent);
        }

        @Override
        public String toString() {
            return "var(" + this.mVariable.getName() + ")";
        }
    }
}
