/*
 * Represents a parsed replace-field condition as a tree and evaluates it to a boolean at a given
 * document position. Condition subclasses (comparison, and/or/not, emptiness, format and
 * resource-existence checks) produce the boolean. They get their operands from nested Value
 * subclasses, which produce strings from literals, variables, concatenations, and numeric or
 * date/time wrappers. Every evaluate call passes the same VariableValues, parent part and position
 * down the tree, and whether a Value reports isNumeric decides how SimpleCondition compares the
 * two strings. toString rebuilds an expression from the tree, while toMTextString returns the text
 * stored with setOriginalExpression when there is one; equals and hashCode compare the tree
 * structurally and ignore that stored text.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.format.dataprovider.DataProviderManager;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * <p>This class is used to store a condition as specified in a replace* field.</p>
 *
 */
public abstract class Condition {

    /**
     * Fixed text operand; evaluate returns the stored string untouched, whatever the variables,
     * parent or position.
     */
    public static class LiteralValue extends Value {

        /**
         * May be null; hashCode and equals treat a null value as equal only to another null value,
         * and evaluate then returns null.
         */
        private final String mValue;

        /**
         * Constructor
         * @param value the value.
         */
        public LiteralValue(final String value) {
            mValue = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Standard 31-based combination: a null value hashes to 31, otherwise to 31 + the
            // string's hash.
            result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison, so an instance of any subclass never equals a plain
            // LiteralValue even with the same text.
            if (getClass() != obj.getClass())
                return false;
            LiteralValue other = (LiteralValue)obj;
            if (mValue == null) {
                if (other.mValue != null)
                    return false;
            } else if (!mValue.equals(other.mValue))
                return false;
            return true;
        }

        /**
         * @return the mValue
         */
        public String getValue() {
            return mValue;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // isNumeric of this class returns false, so this always yields the quoted form, e.g.
            // the text abc renders as 'abc'.
            if (isNumeric()) {
                return mValue;
            }
            else {
                return "'" + mValue + "'";
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String evaluate(VariableValues variables, AbstractDocumentPart parent, int documentPosition) {
            return mValue;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isNumeric() {
            return false;
        }

    }

    /**
     * Wraps another value to mark it numeric, which makes SimpleCondition try to parse both sides
     * as numbers; the explicit flag decides whether a parse failure throws or falls back to string
     * comparison.
     */
    public static class Numeric extends Value {

        private final Value mValue;

        /**
         * When true, SimpleCondition throws NumericConditionEvaluationException if either side
         * cannot be parsed as a number, instead of comparing the strings.
         */
        private final boolean mExplicit;

        public Numeric(Value value, boolean explicit) {
            mValue = value;
            mExplicit = explicit;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isNumeric() {
            return true;
        }

        @Override
        public boolean isNumericExplicit() {
            // The only override in this file; for every other Value the inherited default returns
            // false.
            return mExplicit;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String evaluate(VariableValues values, AbstractDocumentPart parent, int documentPosition) throws FieldEvaluationException {
            // Returns the wrapped value's string unchanged; the conversion to a number happens
            // later in SimpleCondition.evaluate.
            return mValue.evaluate(values, parent, documentPosition);
        }

        @Override
        public String toString() {
            // The explicit flag is not part of the output, e.g. a wrapped variable x renders as
            // numeric(x) in both modes.
            return "numeric(" + mValue + ")";
        }

    }

    /**
     * Turns the wrapped value's text into a Date and returns its epoch milliseconds as a decimal
     * string, so an isNumeric comparison in SimpleCondition orders dates and times
     * chronologically: an earlier moment gives a smaller number.
     */
    public static class DateTime extends Value {

        /**
         * Null when no pattern was given; evaluate then falls back to the configured global date
         * format.
         */
        private final SimpleDateFormat mFormat;

        private final Value mValue;

        /**
         * True to parse as a date, false as a time; with an explicit pattern it only chooses the
         * wording of the error messages.
         */
        private final boolean mDate;

        public DateTime(String format, Value value, boolean date) {
            // The pattern is compiled once here; an invalid pattern makes the SimpleDateFormat
            // constructor throw IllegalArgumentException when the value is built.
            mFormat = format == null ? null : new SimpleDateFormat(format);
            mValue = value;
            mDate = date;
        }

        /**
         * {@inheritDoc}
         *
         * This method returns always true for datetime condition entries. So both, datetime as well as numeric values
         * are evaluated by numeric only.
         */
        @Override
        public boolean isNumeric() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String evaluate(VariableValues values, AbstractDocumentPart parent, int documentPosition) throws FieldEvaluationException {
            // The inner value is evaluated first; its text is then parsed by one of the two
            // branches below.
            final String result = mValue.evaluate(values, parent, documentPosition);

            Date date;
            // With an explicit pattern the same SimpleDateFormat is used for dates and times
            // alike.
            if (mFormat != null) {
                try {
                    // DateFormat.parse(String) reads from the start and does not require the whole
                    // text to be consumed, so trailing characters after a valid date are ignored
                    // here.
                    date = mFormat.parse(result);
                }
                catch (ParseException e) {
                    // Both messages receive the offending text as {0} and the pattern string as
                    // {1}.
                    throw new DateConditionEvaluationException(MessageFormat.format(getErrorMessage(), result, mFormat.toPattern()),
                            MessageFormat.format(getLocalizedErrorMessage(), result, mFormat.toPattern()), e);
                }
            }
            else {
                // Default format
                final MTextConfiguration config = values.getMTextConfiguration();
                // The global setting is looked up and converted on every call, so a changed
                // configuration takes effect at the next evaluation.
                final MTextDateFormat df =
                        MTextDateFormat.fromDateFormat(config.getGlobalSettings().getDateFormat());
                try {
                    // mDate selects parseDate or parseTime on the global format; both report
                    // failure through ParseException.
                    if (mDate) {
                        date = df.parseDate(result);
                    }
                    else {
                        date = df.parseTime(result);
                    }
                }
                catch (ParseException e) {
                    // Here {1} is the MTextDateFormat object itself, which MessageFormat renders
                    // through its toString.
                    throw new DateConditionEvaluationException(MessageFormat.format(getErrorMessage(), result, df),
                            MessageFormat.format(getLocalizedErrorMessage(), result, df), e);
                }
            }

            // Epoch milliseconds as text, e.g. a Date one day after the epoch gives "86400000",
            // which MTextNumber can then parse.
            return String.valueOf(date.getTime());
        }

        /**
         * Localized template with the same {0}/{1} placeholders as the English one below, chosen
         * by mDate.
         */
        private String getLocalizedErrorMessage() {
            return mDate ? Localizator.getMessage("DATE_CONDITION_EVALUATION_FAILED") :
                Localizator.getMessage("TIME_CONDITION_EVALUATION_FAILED");
        }

        /**
         * Builds the English template, e.g. for mDate false: Time evaluation in condition failed
         * for value "{0}" with the pattern "{1}".
         */
        private String getErrorMessage() {
            String result = mDate ? "Date" : "Time";
            result += " evaluation in condition failed for value \"{0}\" with the pattern \"{1}\".";
            return result;
        }

    }

    /**
     * <p>Superclass for conditional expression values.</p>
     */
    public static abstract class Value {

        /**
         * <p>Check, if expression evaluates to numeric value.</p>
         *
         * @return true, if expression value is numeric.
         */
        public abstract boolean isNumeric();

        /**
         * <p>Determine, whether this value has been declared explicitly to be numeric.</p>
         *
         * @return true, if the value has been declared explicitly to be numeric.
         */
        public boolean isNumericExplicit() {
            // Default for all values; of the values in this file only Numeric overrides it, and
            // SimpleCondition reads it to decide whether parse failures throw.
            return false;
        }

        /**
         * <p>Evaluate expression.</p>
         *
         * @param variables document field variable values.
         * @param parent the parent document part.
         * @param documentPosition the absolute compacted document position where the condition is evaluated.
         * @return the result value.
         * @throws FieldEvaluationException if the expression could not be evaluated.
         */
        public abstract String evaluate(VariableValues variables, AbstractDocumentPart parent, int documentPosition) throws FieldEvaluationException;
    }

    /**
     * Operand that reads a field variable's current value; isNumeric is false, so it compares as a
     * string unless the other side is numeric.
     */
    public static class Variable extends Value {

        /**
         * Used in equals and hashCode; toString and evaluate call it without a null check.
         */
        private final VariableName mName;

        public Variable(final VariableName name) {
            mName = name;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mName == null) ? 0 : mName.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Variable other = (Variable)obj;
            if (mName == null) {
                if (other.mName != null)
                    return false;
            } else if (!mName.equals(other.mName))
                return false;
            return true;
        }

        /**
         * @return the mName
         */
        public VariableName getName() {
            return mName;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // Rendered bare, without quotes, which is how a variable is told apart from a quoted
            // LiteralValue in the output.
            return mName.toString();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isNumeric() {
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String evaluate(VariableValues values, AbstractDocumentPart parent, int documentPosition) throws FieldEvaluationException {
            String result = null;
            // The lookup is done by VariableValues.valueOf with the name, position and parent;
            // nothing is cached here, so every evaluate call repeats it.
            result = values.valueOf(mName, documentPosition, parent);
            return result;
        }

    }

    /**
     * Joins the evaluated strings of a flat list of values in order, e.g. a literal 'A-' followed
     * by a variable whose value is 7 evaluates to "A-7".
     */
    public static class ConcatenatedValue extends Value {

        /**
         * Never holds another ConcatenatedValue, because add flattens nested concatenations into
         * their elements.
         */
        private final ArrayList<Value> mValue = new ArrayList<Value>();

        /**
         * Constructor.
         * @param value the first value.
         */
        public ConcatenatedValue(final Value value) {
            add(value);
        }

        /**
         * Constructor.
         * @param values the value iterator.
         */
        public ConcatenatedValue(final Iterator<Value> values) {
            // An empty iterator is rejected, so a list built by this constructor always has at
            // least one element.
            if (!values.hasNext()) {
                throw new IllegalArgumentException("Values must not be empty.");
            }

            while (values.hasNext()) {
                add(values.next());
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The list is final and initialized, so the null branch is never taken; list hashing
            // depends on element order, so [a,b] and [b,a] differ.
            result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ConcatenatedValue other = (ConcatenatedValue)obj;
            if (mValue == null) {
                if (other.mValue != null)
                    return false;
            } else if (!mValue.equals(other.mValue))
                return false;
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean isNumeric() {
            // A single element makes the concatenation behave like that element, e.g. a lone
            // Numeric counts as numeric; two or more elements always count as text.
            if (mValue.size() == 1) {
                return mValue.get(0).isNumeric();
            }
            else {
                return false;
            }
        }

        /**
         * <p>Get the number of values that are included.</p>
         *
         * @return the number of values.
         */
        public int count() {
            return mValue.size();
        }

        /**
         * <p>Get the value with the specified index.</p>
         *
         * @param index the value index.
         * @return the value.
         */
        public Value get(int index) {
            // Indices run from 0 to count()-1; anything else throws IndexOutOfBoundsException from
            // the list.
            return mValue.get(index);
        }

        /**
         * <p>Add additional value.</p>
         *
         * @param value the value to add.
         */
        public void add(Value value) {
            // Flattens recursively: adding a concatenation [a, b] to [x] gives [x, a, b], not [x,
            // [a, b]].
            if (value instanceof ConcatenatedValue) {
                final ConcatenatedValue o = (ConcatenatedValue)value;
                for (int i = 0; i < o.count(); i++) {
                    add(o.get(i));
                }
            }
            else {
                mValue.add(value);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String evaluate(VariableValues values, AbstractDocumentPart parent, int position) throws FieldEvaluationException {
            // Each element is evaluated with the same arguments, left to right, and an exception
            // from any element aborts the whole evaluation.
            final StringBuffer result = new StringBuffer();
            for (int i = 0; i < count(); i++) {
                result.append(get(i).evaluate(values, parent, position));
            }

            return result.toString();
        }

        /**
         * {@inheritDoc}
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            final StringBuffer result = new StringBuffer();

            final int count = count();
            for (int i = 0; i < count; i++) {
                Value value = get(i);

                result.append(value);

                // A dot is written only after a Variable that is followed by another element, e.g.
                // [Variable a, Variable b] gives a.b while [Literal x, Variable a] gives 'x'a.
                if ((i + 1) < count && value instanceof Variable) {
                    result.append('.');
                }
            }

            return result.toString();
        }

    }

    /**
     * <p>Simple condition without combination.</p>
     */
    public static class SimpleCondition extends Condition {

        /**
         * Left operand; evaluated before the right one, so its exceptions surface first.
         */
        private final Value mLValue;

        private final Value mRValue;

        private final Operator mOperator;

        /**
         * The operator must be one of the Operator constants; evaluate switches on it and toString
         * calls toMTextString on it.
         */
        public SimpleCondition(final Value lvalue, final Value rvalue, Operator operator) {
            mLValue = lvalue;
            mRValue = rvalue;
            mOperator = operator;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Combines left, operator and right in that order; equals below checks the same three
            // fields.
            result = prime * result + ((mLValue == null) ? 0 : mLValue.hashCode());
            result = prime * result + ((mOperator == null) ? 0 : mOperator.hashCode());
            result = prime * result + ((mRValue == null) ? 0 : mRValue.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SimpleCondition other = (SimpleCondition)obj;
            if (mLValue == null) {
                if (other.mLValue != null)
                    return false;
            } else if (!mLValue.equals(other.mLValue))
                return false;
            if (mOperator == null) {
                if (other.mOperator != null)
                    return false;
            } else if (!mOperator.equals(other.mOperator))
                return false;
            if (mRValue == null) {
                if (other.mRValue != null)
                    return false;
            } else if (!mRValue.equals(other.mRValue))
                return false;
            return true;
        }

        /**
         * @return the mLValue
         */
        public Value getLValue() {
            return mLValue;
        }

        /**
         * @return the mRValue
         */
        public Value getRValue() {
            return mRValue;
        }

        /**
         * @return the mOperator
         */
        public Operator getOperator() {
            return mOperator;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean evaluate(MTextConfiguration config, VariableValues values, AbstractDocumentPart parent, int position) throws MTextFormatException {
            // Both sides are reduced to strings before the comparison mode is chosen.
            final String lvalue = mLValue.evaluate(values, parent, position);
            final String rvalue = mRValue.evaluate(values, parent, position);
            int compareResult;

            // If either side is numeric, both are converted to numbers before comparing. If one side has been declared
            // numeric explicitly, both values must be numeric; otherwise non-numeric values are compared as strings.
            if (mLValue.isNumeric() || mRValue.isNumeric()) {
                // One explicitly numeric side is enough to make parse failures on either side
                // fatal.
                final boolean explicit = mLValue.isNumericExplicit() || mRValue.isNumericExplicit();

                MTextNumber lnum = null;
                try {
                    // A NumberFormatException leaves lnum null, and in non-explicit mode that
                    // silently switches the comparison to strings below.
                    lnum = MTextNumber.fromString(lvalue, position, config);
                } catch (NumberFormatException e) {
                    if (explicit) {
                        throw newNumericConditionEvaluationException(mLValue, lvalue);
                    }
                }

                MTextNumber rnum = null;
                try {
                    rnum = MTextNumber.fromString(rvalue, position, config);
                } catch (NumberFormatException e) {
                    if (explicit) {
                        throw newNumericConditionEvaluationException(mRValue, rvalue);
                    }
                }

                // Numeric comparison needs both parses to succeed, e.g. "10" against "9" gives a
                // positive result, so 10 > 9 holds.
                if (lnum != null && rnum != null) {
                    compareResult = lnum.compareTo(rnum);
                }
                else {
                    // Fallback when either side is not a number: lexicographic, so "10" sorts
                    // before "9" and "10" > "9" is false.
                    compareResult = lvalue.compareTo(rvalue);
                }
            }
            else {
                // Neither side is numeric: String.compareTo compares UTF-16 code units,
                // case-sensitively, so "B" sorts before "a".
                compareResult = lvalue.compareTo(rvalue);
            }

            // Only the sign of compareResult matters; each operator maps it to a boolean.
            switch (mOperator) {
                case EQUAL:
                    return (compareResult == 0);

                case NOT_EQUAL:
                    return (compareResult != 0);

                case LESS:
                    return (compareResult < 0);

                case LESS_OR_EQUAL:
                    // For int results, < 1 is the same as <= 0.
                    return (compareResult < 1);

                case GREATER:
                    return (compareResult > 0);

                case GREATER_OR_EQUAL:
                    // For int results, > -1 is the same as >= 0.
                    return (compareResult > -1);

                default:
                    // Each of the six Operator constants has its own case above, so none of them
                    // reaches this branch.
                    return false;
            }
        }

        /**
         * The second argument is the evaluated text of whichever operand failed, left or right;
         * the operand's toString supplies the expression part of both messages.
         */
        private NumericConditionEvaluationException newNumericConditionEvaluationException(Value operand, final String lvalue) {
            return new NumericConditionEvaluationException(
                    MessageFormat.format("Numeric Condition evaluation failed. Expression \"{0}\" is not numeric, its value is \"{1}\".", operand.toString(), lvalue),
                    MessageFormat.format(Localizator.getMessage("NUMERIC_CONDITION_EVALUATION_FAILED"), operand.toString(), lvalue));
        }

        /**
         * <p>Convert to string representation.</p>
         *
         * @return the MTeXT expression representation.
         */
        public String toString() {
            // Output has the form (left op right), e.g. variable x, EQUAL and literal a give (x =
            // 'a').
            final StringBuffer result = new StringBuffer();
            result.append("(");
            result.append(mLValue);
            result.append(" ");
            result.append(mOperator.toMTextString());
            result.append(" ");
            result.append(mRValue);
            result.append(")");

            return result.toString();
        }
    }

    /**
     * <p>Superclass for conditions that consist of two conditions.</p>
     */
    public static abstract class CombinedCondition extends Condition {
        /**
         * Both child conditions are supplied by the subclass constructors and kept for the
         * lifetime of the object.
         */
        private final Condition mLCondition;
        private final Condition mRCondition;

        public CombinedCondition(final Condition lcondition, final Condition rcondition) {
            mLCondition = lcondition;
            mRCondition = rcondition;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mLCondition == null) ? 0 : mLCondition.hashCode());
            result = prime * result + ((mRCondition == null) ? 0 : mRCondition.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class check, so an OrCondition and an AndCondition with the same children are
            // unequal even though their hash codes match.
            if (getClass() != obj.getClass())
                return false;
            CombinedCondition other = (CombinedCondition)obj;
            if (mLCondition == null) {
                if (other.mLCondition != null)
                    return false;
            } else if (!mLCondition.equals(other.mLCondition))
                return false;
            if (mRCondition == null) {
                if (other.mRCondition != null)
                    return false;
            } else if (!mRCondition.equals(other.mRCondition))
                return false;
            return true;
        }

        /**
         * @return the mLCondition
         */
        public Condition getLCondition() {
            return mLCondition;
        }

        /**
         * @return the mRCondition
         */
        public Condition getRCondition() {
            return mRCondition;
        }
    }

    /**
     * <p>Or condition.</p>
     */
    public static class OrCondition extends CombinedCondition {

        public OrCondition(final Condition lcondition, final Condition rcondition) {
            super(lcondition, rcondition);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean evaluate(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position) throws MTextFormatException {
            // Java's || short-circuits: when the left condition is true, the right one is not
            // evaluated and cannot throw.
            if (getLCondition().evaluate(config, variables, parent, position) ||
                    getRCondition().evaluate(config, variables, parent, position)) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * <p>Convert to string representation.</p>
         *
         * @return the MTeXT expression representation.
         */
        public String toString() {
            final StringBuffer result = new StringBuffer();
            result.append("(");
            result.append(getLCondition());
            // Output has the form (left or right), fully parenthesized so nesting survives a
            // rebuild.
            result.append(" or ");
            result.append(getRCondition());
            result.append(")");

            return result.toString();
        }
    }

    /**
     * <p>And condition.</p>
     */
    public static class AndCondition extends CombinedCondition {

        public AndCondition(final Condition lcondition, final Condition rcondition) {
            super(lcondition, rcondition);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean evaluate(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position) throws MTextFormatException {
            // Java's && short-circuits: when the left condition is false, the right one is not
            // evaluated and cannot throw.
            if (getLCondition().evaluate(config, variables, parent, position) &&
                    getRCondition().evaluate(config, variables, parent, position)) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * <p>Convert to string representation.</p>
         *
         * @return the MTeXT expression representation.
         */
        public String toString() {
            final StringBuffer result = new StringBuffer();
            result.append("(");
            result.append(getLCondition());
            // Output has the form (left and right), parenthesized like OrCondition.
            result.append(" and ");
            result.append(getRCondition());
            result.append(")");

            return result.toString();
        }
    }

    /**
     * <p>Not condition.</p>
     */
    public static class Not extends Condition {

        /**
         * The negated child condition; any exception it throws passes through unchanged.
         */
        private final Condition mValue;

        public Not(final Condition value) {
            mValue = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Not other = (Not)obj;
            if (mValue == null) {
                if (other.mValue != null)
                    return false;
            } else if (!mValue.equals(other.mValue))
                return false;
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean evaluate(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position) throws MTextFormatException {
            return !mValue.evaluate(config, variables, parent, position);
        }

        /**
         * {@inheritDoc}
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            // No parentheses are added here; simple and combined children supply their own, e.g.
            // not (x = 'a').
            return "not " + mValue;
        }

        /**
         * @return the value
         */
        public Condition getValue() {
            return mValue;
        }
    }

    /**
     * <p>isEmpty condition.</p>
     */
    public static class IsEmpty extends Condition {

        /**
         * The value whose evaluated text is tested for emptiness.
         */
        private final Value mValue;

        public IsEmpty(final Value value) {
            mValue = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            IsEmpty other = (IsEmpty)obj;
            if (mValue == null) {
                if (other.mValue != null)
                    return false;
            } else if (!mValue.equals(other.mValue))
                return false;
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean evaluate(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position) throws MTextFormatException {
            // Only a zero-length result counts as empty, so a value consisting of a single space
            // is not empty.
            if (mValue.evaluate(variables, parent, position).length() == 0) {
                return true;
            }
            else {
                return false;
            }
        }

        /**
         * {@inheritDoc}
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "isEmpty(" + mValue + ")";
        }

        /**
         * @return the value
         */
        public Value getValue() {
            return mValue;
        }
    }

    /**
     * <p>enum Operator defines different operations to perform between two Value objects.
     * Not all operations are possible for all objects types.</p>
     *
     */

    public static enum Operator {
        /**
         * Each constant supplies its expression symbol for toString; NOT_EQUAL is written as <>,
         * not !=.
         */
        EQUAL
        {
            public String toMTextString() {
                return "=";
            }
        },
        NOT_EQUAL
        {
            public String toMTextString() {
                return "<>";
            }
        },
        LESS
        {
            public String toMTextString() {
                return "<";
            }
        },
        LESS_OR_EQUAL
        {
            public String toMTextString() {
                return "<=";
            }
        },
        GREATER
        {
            public String toMTextString() {
                return ">";
            }
        },
        GREATER_OR_EQUAL
        {
            public String toMTextString() {
                return ">=";
            }
        };

        /**
         * Return the string representation of the operator as used in the MTeXT templates.
         * @return the operator string.
         */
        public abstract String toMTextString();
    }

    /**
     * <p>enum ContentCheckType defines different content types, against which the content of a Value object can be tested.</p>
     *
     */
    public static enum ContentCheckType {
        /**
         * Selects the check IsFormat performs; toString returns a capitalized name, but
         * IsFormat.toString writes its own keywords instead, e.g. isNumber for INTEGER.
         */
        DATE
        {
            public String toString() {
                return "Date";
            }
        },
        INTEGER
        {
            public String toString() {
                return "Integer";
            }
        },
        FLOAT
        {
            public String toString() {
                return "Float";
            }
        },
        TIME
        {
            public String toString() {
                return "Time";
            }
        }
    }


    /**
     * <p>Class IsFormat tests the content of the specified &lt;value&gt; against different object types.</p>
     *
     */

    public static class IsFormat extends Condition {

        /**
         * Selects which branch of evaluate runs.
         */
        private final ContentCheckType mCheckType;

        /**
         * The operand whose evaluated text is checked.
         */
        private final Value mValue;

        /**
         * Null, one of the MTextDateFormat constants, or a non-lenient SimpleDateFormat; set only
         * for DATE checks that name a format.
         */
        private final Object mFormat;

        /**
         * The format text as written; used by equals, hashCode and toString instead of the parsed
         * mFormat.
         */
        private final String mFormatString;

        /**
         * Set only by the custom-pattern branch of the constructor; stays 0 otherwise, which skips
         * the digit-run check.
         */
        private int mYearDigits;

        public IsFormat(ContentCheckType checkType, String format, final Value value) {
            mCheckType = checkType;
            mValue = value;
            mFormatString = format;

            Object simpleFormat = null;
            if (format != null) {
                // For INTEGER, FLOAT and TIME the format string is kept only for toString and
                // equals; evaluate ignores it.
                if (ContentCheckType.DATE.equals(checkType)) {
                    // If a date format is given check, that it is a valid format
                    if ("european".equalsIgnoreCase(format)) {
                        // Keyword matching ignores case, so "EUROPEAN" and "European" both select
                        // this constant.
                        simpleFormat = MTextDateFormat.EUROPEAN;
                    }
                    else if ("us".equalsIgnoreCase(format)) {
                        simpleFormat = MTextDateFormat.US;
                    }
                    else if ("iso".equalsIgnoreCase(format)) {
                        simpleFormat = MTextDateFormat.ISO;
                    }
                    else {
                        SimpleDateFormat df;
                        try {
                            df = new SimpleDateFormat(format);
                        }
                        catch (IllegalArgumentException e) {
                            // An invalid pattern fails when the condition is constructed, not at
                            // evaluation time.
                            throw new MTextFormatException(MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                                    "Invalid format specification " + format,
                                    MessageFormat.format(Localizator.getMessage("INVALID_DATETIME_FORMAT"), format));
                        }
                        // The first run of 'y' letters in the pattern gives the expected number of
                        // year digits, e.g. "dd.MM.yyyy" gives 4 and "yy-MM-dd" gives 2. A pattern
                        // without 'y', or whose run abuts another pattern letter, leaves
                        // mYearDigits at 0, which turns the digit-run check in evaluate off.
                        int idx = format.indexOf('y');
                        if (idx > -1) {
                            int cnt = 0;
                            // Counts the consecutive 'y' letters starting at the first one, e.g.
                            // "dd.MM.yyyy" starts at index 6 and ends with cnt 4 and idx 10.
                            while (idx < format.length() && format.charAt(idx) == 'y') {
                                idx++;
                                cnt++;
                            }

                            int start = idx - cnt;
                            // For "dd.MM.yyyy" the character before the run is '.' and the run
                            // ends the pattern, so the count 4 is kept; for "yyyyMMdd" the 'M'
                            // after the run abuts it, giving 0.
                            boolean abuts = (start > 0 && Character.isLetter(format.charAt(start - 1)))
                                    || (idx < format.length() && Character.isLetter(format.charAt(idx)));
                            mYearDigits = abuts ? 0 : cnt;
                        }
                        // Non-lenient parsing rejects out-of-range fields such as month 13 instead
                        // of rolling them into the next year.
                        df.setLenient(false);
                        simpleFormat = df;
                    }
                }
            }
            mFormat = simpleFormat;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Hashes the format string rather than the parsed mFormat, matching what equals
            // compares.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mCheckType == null) ? 0 : mCheckType.hashCode());
            result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
            result = prime * result + ((mFormatString == null) ? 0 : mFormatString.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            IsFormat other = (IsFormat)obj;
            // Enum constants are singletons, so identity comparison is enough.
            if (mCheckType != other.mCheckType)
                return false;
            if (mFormatString == null) {
                if (other.mFormatString != null)
                    return false;
            } else if (!mFormatString.equals(other.mFormatString))
                return false;
            if (mValue == null) {
                if (other.mValue != null)
                    return false;
            } else if (!mValue.equals(other.mValue))
                return false;
            return true;
        }


        public boolean evaluate(MTextConfiguration config, VariableValues values, AbstractDocumentPart parent, int position) throws MTextFormatException {
            boolean result = true;

            // The operand is evaluated once and the same text is used by whichever check runs.
            final String value = mValue.evaluate(values, parent, position);

            switch (mCheckType) {
                case DATE:
                    MTextDateFormat df;

                    if (mFormat != null) {
                        if (!(mFormat instanceof MTextDateFormat)) {
                            final SimpleDateFormat fmt = (SimpleDateFormat)mFormat;
                            final ParsePosition pos = new ParsePosition(0);
                            // The ParsePosition variant does not throw; failure is reported
                            // through the error index, and success leaves the index where parsing
                            // stopped.
                            fmt.parse(value, pos);
                            // Requires the whole text to be consumed, e.g. "01.02.2020x" with
                            // pattern dd.MM.yyyy fails because parsing stops before the x.
                            if (pos.getIndex() != value.length() || pos.getErrorIndex() != -1) {
                                result = false;
                            }
                            else if (mYearDigits > 0) {
                                // The longest digit sequence must match the number of year digits in the pattern
                                int maxDigits = 0;
                                // dig is -1 outside a digit run and otherwise the length of the
                                // current run; maxDigits keeps the longest run seen.
                                int dig = -1;
                                for (int i = 0; i < value.length(); i++) {
                                    if (Character.isDigit(value.charAt(i))) {
                                        if (dig < 0) {
                                            dig = 1;
                                        }
                                        else {
                                            dig++;
                                        }
                                        if (dig > maxDigits) {
                                            maxDigits = dig;
                                        }
                                    }
                                    else {
                                        dig = -1;
                                    }
                                }

                                // E.g. with dd.MM.yyyy, "1.2.2020" has runs 1, 1 and 4, so it
                                // passes, while "01.02.20", even if the parse accepts it, has a
                                // longest run of 2 and fails.
                                if (maxDigits != mYearDigits) {
                                    result = false;
                                }
                            }
                            // Leaves the switch, so the parseDate check below runs only for the
                            // keyword formats and the global default.
                            break;
                        }
                        else {
                            df = (MTextDateFormat)mFormat;
                        }
                    }
                    else {
                        // Without a format, dates are checked against the global date format from
                        // the configuration.
                        df = MTextDateFormat.fromDateFormat(config.getGlobalSettings().getDateFormat());
                    }

                    try {
                        // Only whether an exception is thrown matters; the parsed date is
                        // discarded.
                        df.parseDate(value);
                    }
                    catch (ParseException e) {
                        result = false;
                    }
                    break;

                case INTEGER:
                    // Empty text is rejected before any parse is attempted.
                    if (value.length() == 0) {
                        result = false;
                        break;
                    }
                    MTextNumber number;
                    try {
                        // The number is parsed with the same position and configuration that
                        // SimpleCondition uses for numeric comparisons.
                        number = MTextNumber.fromString(value, position, config);
                    }
                    catch (NumberFormatException e) {
                        result = false;
                        break;
                    }
                    // Parses as a number, but a value whose decimals() is not 0 is rejected as an
                    // integer.
                    if (number.decimals() != 0) {
                        result = false;
                        break;
                    }
                    break;

                case FLOAT:
                    if (value.length() == 0) {
                        result = false;
                        break;
                    }
                    try {
                        // Any text that parses as a number passes, including text that the INTEGER
                        // check also accepts.
                        MTextNumber.fromString(value, position, config);
                    }
                    catch (NumberFormatException e) {
                        result = false;
                    }
                    break;

                case TIME:
                    // Times are always checked against the global setting; a format string given
                    // for TIME has no effect here.
                    final MTextDateFormat tf = MTextDateFormat.fromDateFormat(config.getGlobalSettings().getDateFormat());
                    try {
                        tf.parseTime(value);
                    }
                    catch (ParseException e) {
                        result = false;
                    }
                    break;

                default:
                    // Returns directly; every ContentCheckType constant has a case above, so none
                    // of them reaches this branch.
                    return false;
            }

            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            final StringBuffer result = new StringBuffer();

            // Writing the "isX" clause depending on the specified check type
            switch (mCheckType) {
                case DATE:
                    result.append("isDate");
                    break;
                case INTEGER:
                    // INTEGER is written as isNumber, not isInteger.
                    result.append("isNumber");
                    break;
                case FLOAT:
                    result.append("isFloat");
                    break;
                case TIME:
                    result.append("isTime");
                    break;
                default:
                    break;
            }
            result.append("(");

            // Writing format specification if any
            if (mFormatString != null) {
                // The format is quoted when it starts with * or $ or contains a space or comma,
                // e.g. with variable x: dd.MM.yyyy gives isDate(dd.MM.yyyy,x) and dd MM yyyy gives
                // isDate('dd MM yyyy',x).
                final boolean appos = mFormatString.startsWith("*") || mFormatString.startsWith("$")
                        || mFormatString.contains(" ") || mFormatString.contains(",");
                if (appos) result.append("'");
                result.append(mFormatString);
                if (appos) result.append("'");
                // The comma separates the format from the value and is written only when a format
                // exists.
                result.append(",");
            }

            // Writing content check value
            result.append(mValue);
            result.append(")");

            return result.toString();
        }

        /**
         * @return the content check type
         */
        public ContentCheckType getCheckType() {
            return mCheckType;
        }

        /**
         * @return the value
         */
        public Value getValue() {
            return mValue;
        }
    }

    /**
     * True when the operand's text names a resource that the document's resource provider can
     * resolve under one of its candidate resource types, or that the bitmap resolver reports as
     * existing.
     */
    public static class ResourceExists extends Condition {

        /**
         * Resolved by getValueAsString rather than Value.evaluate, so only literal, variable and
         * concatenated values yield a name.
         */
        private final Value mValue;

        public ResourceExists(final Value value) {
            mValue = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mValue == null) ? 0 : mValue.hashCode());
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ResourceExists other = (ResourceExists)obj;
            if (mValue == null) {
                if (other.mValue != null)
                    return false;
            } else if (!mValue.equals(other.mValue))
                return false;
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean evaluate(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position) throws MTextFormatException {
            // Stays false and is returned only when the operand yields no name at all.
            boolean result = false;

            // Get the resource name as string.
            final String value = getValueAsString(mValue, variables, variables.getDataProviderManager(), position, parent);
            if (value != null) {
                // Check, if it is a resource that can be looked up as a resource
                final IResourceProvider provider = parent.getDocument().getResourceProvider();
                try {
                    // Any exception while parsing the name or resolving it is dropped by the catch
                    // below, and the bitmap check is tried instead.
                    final DocumentName documentName = DocumentName.fromPath(value);
                    // Tries each candidate type for the name in turn; the first non-null
                    // resolution ends the check with true.
                    for (final ResourceType resourceType : ResourceType.fromDocumentName(documentName)) {
                        final DocumentName temp = provider.resolveResourceName(parent.getDocument().getBase(),
                                documentName, resourceType);
                        if (temp != null) {
                            return true;
                        }
                    }
                }
                catch (Exception e) {
                    // Try bitmap resolver
                }

                // Check, whether we can look up the resource as a binary bitmap image resource.
                try {
                    // Any failure while getting or asking the bitmap resolver counts as "does not
                    // exist".
                    final BitmapImageResolver bitmapResolver = parent.getDocument().getBitmapImageResolverProvider().getBitmapResolver();

                    // At this point the provider lookup either found no match or threw, so the
                    // bitmap resolver's answer is the final result.
                    return bitmapResolver.resourceExists(value);
                }
                catch (Exception e) {
                    return false;
                }
            }
            // Reached only when the operand produced no name, e.g. a Numeric or DateTime operand.
            return result;
        }


        /**
         * {@inheritDoc}
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return "resourceExists(" + mValue + ")";
        }

        /**
         * @return the value
         */
        public Value getValue() {
            return mValue;
        }


        /**
         * Literals give their raw text, concatenations join their elements' results recursively,
         * and variables are resolved by name; every other Value type gives null.
         */
        private String getValueAsString(Value value, VariableValues variables,
                DataProviderManager dataProviderManager, int position,
                AbstractDocumentPart parent) {
            if (value instanceof LiteralValue) {
                return ((LiteralValue)value).getValue();
            }
            else if (value instanceof ConcatenatedValue) {
                final Condition.ConcatenatedValue concatenatedValue = (ConcatenatedValue)value;
                final StringBuilder result = new StringBuilder();
                for (int i = 0; i < concatenatedValue.count(); i++) {
                    result.append(getValueAsString(concatenatedValue.get(i), variables, dataProviderManager, position, parent));
                }
                return result.toString();
            }
            else if (value instanceof Variable) {
                final VariableName variableName = ((Variable)value).getName();
                // Passes the variable's plain name string, not the VariableName object, together
                // with the position and parent.
                return EditSet.resolveValue(variables, dataProviderManager, position,
                        variableName.getName(), parent);
            }
            else {
                return null;
            }
        }
    }


    /**
     * @return the mOriginal
     */
    public String getOriginalExpression() {
        // Null unless setOriginalExpression was called; toMTextString falls back to toString in
        // that case.
        return mOriginalExpression;
    }

    /**
     * @param original the mOriginal to set
     */
    public void setOriginalExpression(final String original) {
        // Stores the source text so toMTextString can return it verbatim instead of the rebuilt
        // form.
        mOriginalExpression = original;
    }


    /**
     * <p>Create or get a string representation of the condition that can be evaluated
     * by the MTeXT EditSet.</p>
     *
     * @return the string representation.
     */
    public String toMTextString() {
        // Prefers the stored source, e.g. after setOriginalExpression("x='a'") this returns x='a'
        // rather than the rebuilt (x = 'a').
        return mOriginalExpression == null ? toString() : mOriginalExpression;
    }


    /**
     * Not compared by any equals or hashCode here, so two conditions with different source text
     * but the same structure are equal.
     */
    private String mOriginalExpression;

    /**
     * <p>Evaluate the condition.</p>
     *
     * @param config the MTeXT engine configuration.
     * @param variables the variable values.
     * @param parent the parent document part.
     * @param position the absolute compacted document position where the condition is evaluated.
     * @return the boolean result value.
     * @throws MTextFormatException if an error occurs that cannot be handled.
     */
    public abstract boolean evaluate(MTextConfiguration config, VariableValues variables, AbstractDocumentPart parent, int position) throws MTextFormatException;

}
