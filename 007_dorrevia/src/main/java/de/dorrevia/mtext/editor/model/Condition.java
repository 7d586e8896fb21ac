/*
 * Models the conditions that templates test, as a tree: Value subclasses turn literals, variable
 * lookups, concatenations and numeric or date/time wrappers into strings, and Condition subclasses
 * combine those strings into a boolean. Evaluation passes the same configuration, VariableValues,
 * document part and 0-based position down the tree, from and/or/not nodes to leaf conditions and
 * then to their values. Each node's toString rebuilds expression text, and toMTextString prefers
 * the text stored by setOriginalExpression. Most node types define structural equals and hashCode
 * over their children, so equal trees compare equal.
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
 * Root of the condition tree: every subclass implements evaluate, and all of them share the
 * optional original-expression text kept in this base class.
 */
public abstract class Condition
{
    /**
     * Comparison operators of a SimpleCondition, each able to render its own symbol.
     */
    public enum Operator
    {
        EQUAL
        {
            public String toMTextString()
            {
                return "=";
            }
        },
        NOT_EQUAL
        {
            public String toMTextString()
            {
                return "<>";
            }
        },
        LESS
        {
            public String toMTextString()
            {
                return "<";
            }
        },
        LESS_OR_EQUAL
        {
            public String toMTextString()
            {
                return "<=";
            }
        },
        GREATER
        {
            public String toMTextString()
            {
                return ">";
            }
        },
        GREATER_OR_EQUAL
        {
            public String toMTextString()
            {
                return ">=";
            }
        };

        /**
         * Returns the operator as written in expression text; SimpleCondition.toString puts it
         * between the two operands, e.g. LESS_OR_EQUAL gives "<=".
         */
        public abstract String toMTextString();
    }

    /**
     * Kinds of content check IsFormat can perform; the overridden toString returns a capitalised
     * word, not the keyword IsFormat.toString writes (INTEGER prints "Integer" here but "isNumber"
     * there).
     */
    public enum ContentCheckType
    {
        DATE
        {
            @Override
            public String toString()
            {
                return "Date";
            }
        },
        INTEGER
        {
            @Override
            public String toString()
            {
                return "Integer";
            }
        },
        FLOAT
        {
            @Override
            public String toString()
            {
                return "Float";
            }
        },
        TIME
        {
            @Override
            public String toString()
            {
                return "Time";
            }
        }
    }

    /**
     * Operand of a condition that evaluates to a string; isNumeric tells SimpleCondition whether
     * to try a numeric comparison instead of a string one.
     */
    public static abstract class Value
    {
        public abstract boolean isNumeric();

        /**
         * True only when a parse failure during numeric comparison must raise an error instead of
         * falling back to string comparison; in the shown types only Numeric can override it.
         */
        public boolean isNumericExplicit()
        {
            return false;
        }

        /**
         * Evaluates the value to a string.
         * 
         * @param values
         *            variable values that should be used
         * @param parent
         *            document part the value might belong to (required for
         *            resolving fields)
         * @param documentPosition
         *            position within the document where the value should
         *            be evaluated (as 0 based offset)
         * @return the evaluated string value
         */
        public abstract String evaluate(
            VariableValues values,
            AbstractDocumentPart parent,
            int documentPosition) throws FieldEvaluationException;
    }

    /**
     * Operand whose text is looked up by variable name at evaluation time; equality and hash
     * depend on the name alone.
     */
    public static class Variable extends Value
    {
        private final VariableName mName;

        public Variable(VariableName name)
        {
            mName = name;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mName == null ? 0 : mName.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            Variable other = (Variable) obj;
            if (mName == null)
            {
                if (other.mName != null)
                {
                    return false;
                }
            }
            else if (!mName.equals(other.mName))
            {
                return false;
            }
            return true;
        }

        public VariableName getName()
        {
            return mName;
        }

        @Override
        public String toString()
        {
            return mName.toString();
        }

        @Override
        public boolean isNumeric()
        {
            return false;
        }

        @Override
        public String evaluate(
            VariableValues values,
            AbstractDocumentPart parent,
            int documentPosition) throws FieldEvaluationException
        {
            // Resolution is delegated to VariableValues with the position and part, so the same
            // variable can yield different text at different places in the document.
            return values.valueOf(mName, documentPosition, parent);
        }
    }

    /**
     * Constant string operand; evaluation ignores all context and returns the stored text
     * unchanged.
     */
    public static class LiteralValue extends Value
    {
        private final String mValue;

        public LiteralValue(String value)
        {
            mValue = value;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mValue == null ? 0 : mValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            LiteralValue other = (LiteralValue) obj;
            if (mValue == null)
            {
                if (other.mValue != null)
                {
                    return false;
                }
            }
            else if (!mValue.equals(other.mValue))
            {
                return false;
            }
            return true;
        }

        public String getValue()
        {
            return mValue;
        }

        @Override
        public String toString()
        {
            // isNumeric in this class returns false, so the quoted branch is the one taken: a
            // literal abc renders as 'abc'.
            if (isNumeric())
            {
                return mValue;
            }
            return "'" + mValue + "'";
        }

        @Override
        public String evaluate(
            VariableValues values,
            AbstractDocumentPart parent,
            int position)
        {
            return mValue;
        }

        @Override
        public boolean isNumeric()
        {
            // literals are always treated as strings
            return false;
        }
    }

    /**
     * Wrapper that marks another value as numeric without changing its text, so a SimpleCondition
     * using it compares via MTextNumber.
     */
    public static class Numeric extends Value
    {
        private final Value mValue;
        /**
         * When true, SimpleCondition throws a NumericConditionEvaluationException for an
         * unparsable side instead of silently comparing strings.
         */
        private final boolean mExplicit;

        public Numeric(Value value, boolean explicit)
        {
            mValue = value;
            mExplicit = explicit;
        }

        @Override
        public boolean isNumeric()
        {
            return true;
        }

        @Override
        public boolean isNumericExplicit()
        {
            return mExplicit;
        }

        @Override
        public String evaluate(
            VariableValues values,
            AbstractDocumentPart parent,
            int documentPosition) throws FieldEvaluationException
        {
            // Pass-through: the wrapped value supplies the text, and only the numeric flags
            // differ.
            return mValue.evaluate(values, parent, documentPosition);
        }

        @Override
        public String toString()
        {
            return "numeric(" + mValue + ")";
        }
    }

    /**
     * Operand that parses another value's text as a date or time and yields its epoch
     * milliseconds, reported as numeric so comparisons order points in time numerically rather
     * than alphabetically.
     */
    public static class DateTime extends Value
    {
        private final SimpleDateFormat mFormat;
        private final Value mValue;
        private final boolean mDate;

        public DateTime(String format, Value value, boolean date)
        {
            // A null format defers to the configured global date format at evaluation time; a
            // non-null one is compiled once here, and an invalid pattern fails in this
            // constructor.
            mFormat = format == null ? null : new SimpleDateFormat(format);
            mValue = value;
            mDate = date;
        }

        @Override
        public boolean isNumeric()
        {
            return true;
        }

        @Override
        public String evaluate(
            VariableValues values,
            AbstractDocumentPart parent,
            int documentPosition) throws FieldEvaluationException
        {
            // The wrapped value is evaluated first, and its raw text is what appears in any error
            // message.
            String result = mValue.evaluate(values, parent, documentPosition);
            Date date;

            if (mFormat != null)
            {
                try
                {
                    // An explicit pattern is used as is, and the date flag then only affects the
                    // wording of the error message.
                    date = mFormat.parse(result);
                }
                catch (ParseException e)
                {
                    // Both messages are built from templates where {0} is the offending text and
                    // {1} the pattern; the ParseException is kept as the cause.
                    throw new DateConditionEvaluationException(
                            MessageFormat.format(
                                getErrorMessage(), result,
                                mFormat.toPattern()),
                            MessageFormat.format(
                                getLocalizedErrorMessage(), result, mFormat
                                        .toPattern()),
                            e);
                }
            }
            else
            {
                // Without an explicit pattern the global setting is read on every evaluation, so a
                // change to the configuration affects later evaluations.
                MTextConfiguration config = values.getMTextConfiguration();
                MTextDateFormat df = MTextDateFormat.fromDateFormat(config
                        .getGlobalSettings().getDateFormat());

                try
                {
                    if (mDate)
                    {
                        // The date flag chooses between parsing a date and parsing a time with the
                        // same global format object.
                        date = df.parseDate(result);
                    }
                    else
                    {
                        date = df.parseTime(result);
                    }
                }
                catch (ParseException e)
                {
                    // Here the format object itself fills {1}, so the message shows its string
                    // form rather than a pattern.
                    throw new DateConditionEvaluationException(
                            MessageFormat.format(getErrorMessage(), result, df),
                            MessageFormat.format(
                                getLocalizedErrorMessage(), result, df),
                            e);
                }
            }

            // Returned as a decimal string of milliseconds since the epoch, e.g. midnight UTC at
            // the start of 1970 yields "0".
            return String.valueOf(date.getTime());
        }

        /**
         * Localized template picked by the date flag; the same two placeholders as getErrorMessage
         * are filled by the caller.
         */
        private String getLocalizedErrorMessage()
        {
            return mDate ? Localizator.getMessage(
                "DATE_CONDITION_EVALUATION_FAILED") : Localizator.getMessage(
                "TIME_CONDITION_EVALUATION_FAILED");
        }

        /**
         * Untranslated template; for a time operand it reads "Time evaluation in condition failed
         * for value "{0}" with the pattern "{1}".".
         */
        private String getErrorMessage()
        {
            String result = mDate ? "Date" : "Time";

            return result + " evaluation in condition failed for value \"{0}\" "
                    + "with the pattern \"{1}\".";
        }
    }

    /**
     * Ordered list of operands whose texts are joined without separators; nested concatenations
     * are flattened on insertion, so the list never holds another ConcatenatedValue.
     */
    public static class ConcatenatedValue extends Value
    {
        private final ArrayList<Value> mValue = new ArrayList<Value>();

        public ConcatenatedValue(Value value)
        {
            add(value);
        }

        /**
         * An empty iterator is rejected so that every instance holds at least one element.
         */
        public ConcatenatedValue(Iterator<Value> values)
        {
            if (!values.hasNext())
            {
                throw new IllegalArgumentException(
                    "Values must not be empty.");
            }

            while (values.hasNext())
            {
                add(values.next());
            }
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mValue == null ? 0 : mValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            ConcatenatedValue other = (ConcatenatedValue) obj;
            if (mValue == null)
            {
                if (other.mValue != null)
                {
                    return false;
                }
            }
            else if (!mValue.equals(other.mValue))
            {
                return false;
            }
            return true;
        }

        @Override
        public boolean isNumeric()
        {
            // Only a single-element concatenation can count as numeric; as soon as two parts are
            // joined, the result is compared as a string.
            if (mValue.size() == 1)
            {
                return mValue.get(0).isNumeric();
            }
            else
            {
                return false;
            }
        }

        public int count()
        {
            return mValue.size();
        }

        public Value get(int index)
        {
            return mValue.get(index);
        }

        /**
         * Recursive flattening: adding a concatenation of [a, b] appends a and b individually,
         * which keeps count and get working on leaf operands only.
         */
        public void add(Value value)
        {
            if (value instanceof ConcatenatedValue)
            {
                ConcatenatedValue o = (ConcatenatedValue) value;
                for (int i = 0; i < o.count(); i++)
                {
                    add(o.get(i));
                }
            }
            else
            {
                mValue.add(value);
            }
        }

        @Override
        public String evaluate(
            VariableValues values,
            AbstractDocumentPart parent,
            int position) throws FieldEvaluationException
        {
            // Each element is evaluated in order with the same context; an exception from any
            // element aborts the whole concatenation.
            StringBuffer result = new StringBuffer();

            for (int i = 0; i < count(); i++)
            {
                result.append(get(i).evaluate(values, parent, position));
            }

            return result.toString();
        }

        @Override
        public String toString()
        {
            StringBuffer result = new StringBuffer();

            int count = count();
            for (int i = 0; i < count; i++)
            {
                Value value = get(i);

                result.append(value);

                // A dot is inserted only after a Variable that is not last, so [Variable a,
                // Variable b] prints as a.b, while a literal followed by a variable prints with no
                // separator.
                if (i + 1 < count)
                {
                    if (value instanceof Variable)
                    {
                        result.append('.');
                    }
                }
            }

            return result.toString();
        }
    }

    /**
     * Base for binary boolean nodes, holding the left and right subconditions.
     */
    public static abstract class CombinedCondition extends Condition
    {
        private final Condition mLCondition;
        private final Condition mRCondition;

        public CombinedCondition(Condition left, Condition right)
        {
            mLCondition = left;
            mRCondition = right;
        }

        /**
         * An AndCondition and an OrCondition over the same children get the same hash; equals
         * still separates them through the getClass check.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result =
                    prime * result
                            + (mLCondition == null ? 0 : mLCondition.hashCode());
            result =
                    prime * result
                            + (mRCondition == null ? 0 : mRCondition.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            CombinedCondition other = (CombinedCondition) obj;
            if (mLCondition == null)
            {
                if (other.mLCondition != null)
                {
                    return false;
                }
            }
            else if (!mLCondition.equals(other.mLCondition))
            {
                return false;
            }
            if (mRCondition == null)
            {
                if (other.mRCondition != null)
                {
                    return false;
                }
            }
            else if (!mRCondition.equals(other.mRCondition))
            {
                return false;
            }
            return true;
        }

        public Condition getLCondition()
        {
            return mLCondition;
        }

        public Condition getRCondition()
        {
            return mRCondition;
        }
    }

    /**
     * Logical disjunction of two subconditions.
     */
    public static class OrCondition extends CombinedCondition
    {
        public OrCondition(Condition left, Condition right)
        {
            super(left, right);
        }

        @Override
        public boolean evaluate(
            MTextConfiguration config,
            VariableValues variables,
            AbstractDocumentPart parent,
            int position) throws MTextFormatException
        {
            // Java's || short-circuits: when the left side is true, the right side is never
            // evaluated, so errors it would raise do not occur.
            return getLCondition().evaluate(
                config,
                variables,
                parent,
                position) || getRCondition().evaluate(
                config,
                variables,
                parent,
                position);
        }

        /**
         * Always wrapped in parentheses, so nested combinations print with their grouping intact,
         * e.g. ((a = 'x') or (b = 'y')).
         */
        @Override
        public String toString()
        {
            StringBuffer result = new StringBuffer();
            result.append("(");
            result.append(getLCondition());
            result.append(" or ");
            result.append(getRCondition());
            result.append(")");
            return result.toString();
        }
    }

    /**
     * Logical conjunction of two subconditions.
     */
    public static class AndCondition extends CombinedCondition
    {
        public AndCondition(Condition left, Condition right)
        {
            super(left, right);
        }

        @Override
        public boolean evaluate(
            MTextConfiguration config,
            VariableValues variables,
            AbstractDocumentPart parent,
            int position) throws MTextFormatException
        {
            // Short-circuits like OrCondition: a false left side skips evaluation of the right
            // side.
            return getLCondition().evaluate(
                config,
                variables,
                parent,
                position) && getRCondition().evaluate(
                config,
                variables,
                parent,
                position);
        }

        @Override
        public String toString()
        {
            StringBuffer result = new StringBuffer();
            result.append("(");
            result.append(getLCondition());
            result.append(" and ");
            result.append(getRCondition());
            result.append(")");
            return result.toString();
        }
    }

    /**
     * Leaf comparison of two operands with an Operator, using string or numeric ordering depending
     * on the operands' flags.
     */
    public static class SimpleCondition extends Condition
    {
        private final Value mLValue;
        private final Value mRValue;
        private final Operator mOperator;

        public SimpleCondition(Value lvalue, Value rvalue, Operator operator)
        {
            mLValue = lvalue;
            mRValue = rvalue;
            mOperator = operator;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result =
                    prime * result
                            + (mLValue == null ? 0 : mLValue.hashCode());
            result =
                    prime * result
                            + (mOperator == null ? 0 : mOperator.hashCode());
            result =
                    prime * result
                            + (mRValue == null ? 0 : mRValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            SimpleCondition other = (SimpleCondition) obj;
            if (mLValue == null)
            {
                if (other.mLValue != null)
                {
                    return false;
                }
            }
            else if (!mLValue.equals(other.mLValue))
            {
                return false;
            }
            if (mOperator == null)
            {
                if (other.mOperator != null)
                {
                    return false;
                }
            }
            else if (!mOperator.equals(other.mOperator))
            {
                return false;
            }
            if (mRValue == null)
            {
                if (other.mRValue != null)
                {
                    return false;
                }
            }
            else if (!mRValue.equals(other.mRValue))
            {
                return false;
            }
            return true;
        }

        public Value getLValue()
        {
            return mLValue;
        }

        public Value getRValue()
        {
            return mRValue;
        }

        public Operator getOperator()
        {
            return mOperator;
        }

        @Override
        public boolean evaluate(
            MTextConfiguration config,
            VariableValues values,
            AbstractDocumentPart parent,
            int position) throws MTextFormatException
        {
            // Both sides are evaluated before any comparison, so a failure in either value
            // surfaces whatever the operator.
            String lvalue = mLValue.evaluate(values, parent, position);
            String rvalue = mRValue.evaluate(values, parent, position);
            int compareResult = 0;

            // compare as strings unless one side is numeric; fall back to a
            // string comparison if a side cannot be parsed as number
            if (!(mLValue.isNumeric() || mRValue.isNumeric()))
            {
                // Plain String.compareTo is lexicographic: "10" against "9" gives '1' - '9' = -8,
                // so "10" < "9" holds in this mode.
                compareResult = lvalue.compareTo(rvalue);
            }
            else
            {
                // One explicit side makes the comparison strict for both sides, including a side
                // that is not itself marked numeric.
                boolean explicit =
                        mLValue.isNumericExplicit() || mRValue.isNumericExplicit();
                MTextNumber lnum = null;
                MTextNumber rnum = null;

                try
                {
                    // In non-strict mode a failed parse just leaves lnum null; the exception is
                    // dropped and the fallback below applies.
                    lnum = MTextNumber.fromString(lvalue, position, config);
                }
                catch (NumberFormatException e)
                {
                    if (explicit)
                    {
                        throw newNumericConditionEvaluationException(mLValue, lvalue);
                    }
                }

                try
                {
                    rnum = MTextNumber.fromString(rvalue, position, config);
                }
                catch (NumberFormatException e)
                {
                    if (explicit)
                    {
                        throw newNumericConditionEvaluationException(mRValue, rvalue);
                    }
                }

                // Numbers are compared only when both sides parsed; with "10" and "9" this gives a
                // positive result, the reverse of the string order.
                if (lnum != null && rnum != null)
                {
                    compareResult = lnum.compareTo(rnum);
                }
                else
                {
                    // Fallback when either side did not parse as a number, using the same
                    // lexicographic order as the non-numeric branch.
                    compareResult = lvalue.compareTo(rvalue);
                }
            }

            // Maps the three-way compare result to the operator; only the sign of compareResult
            // matters.
            switch (mOperator)
            {
            case EQUAL:
                return compareResult == 0;

            case NOT_EQUAL:
                return compareResult != 0;

            case LESS:
                return compareResult < 0;

            case LESS_OR_EQUAL:
                // Equivalent to compareResult <= 0, since the result is an int.
                return compareResult < 1;

            case GREATER:
                return compareResult > 0;

            case GREATER_OR_EQUAL:
                // Equivalent to compareResult >= 0.
                return compareResult > -1;

            default:
                // should not happen
                return false;
            }
        }

        /**
         * Builds the error for whichever side failed to parse: the first argument is that operand,
         * printed through its toString, and the second is its evaluated text.
         */
        private NumericConditionEvaluationException newNumericConditionEvaluationException(
            Value operand,
            String lvalue)
        {
            return new NumericConditionEvaluationException(MessageFormat.format(
                "Numeric Condition evaluation failed. "
                        + "Expression \"{0}\" is not numeric, its value "
                        + "is \"{1}\".",
                operand.toString(),
                lvalue),
                MessageFormat.format(
                    Localizator
                            .getMessage("NUMERIC_CONDITION_EVALUATION_FAILED"),
                    operand.toString(),
                    lvalue));
        }

        @Override
        public String toString()
        {
            // Renders as "(left op right)", e.g. a LiteralValue on the right produces (x = 'abc').
            StringBuffer result = new StringBuffer();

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
     * Negation of a single subcondition.
     */
    public static class Not extends Condition
    {
        private final Condition mValue;

        public Not(Condition value)
        {
            mValue = value;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mValue == null ? 0 : mValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            Not other = (Not) obj;
            if (mValue == null)
            {
                if (other.mValue != null)
                {
                    return false;
                }
            }
            else if (!mValue.equals(other.mValue))
            {
                return false;
            }
            return true;
        }

        @Override
        public boolean evaluate(
            MTextConfiguration config,
            VariableValues variables,
            AbstractDocumentPart parent,
            int position) throws MTextFormatException
        {
            // Any exception from the inner condition propagates unchanged; it is not turned into a
            // false result.
            return !mValue.evaluate(config, variables, parent, position);
        }

        @Override
        public String toString()
        {
            // No parentheses are added here; combined and simple conditions already print their
            // own, e.g. not (a = 'x').
            return "not " + mValue;
        }

        public Condition getValue()
        {
            return mValue;
        }
    }

    /**
     * Condition that holds when the operand evaluates to a zero-length string.
     */
    public static class IsEmpty extends Condition
    {
        private final Value mValue;

        public IsEmpty(Value value)
        {
            mValue = value;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mValue == null ? 0 : mValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            IsEmpty other = (IsEmpty) obj;
            if (mValue == null)
            {
                if (other.mValue != null)
                {
                    return false;
                }
            }
            else if (!mValue.equals(other.mValue))
            {
                return false;
            }
            return true;
        }

        @Override
        public boolean evaluate(
            MTextConfiguration config,
            VariableValues variables,
            AbstractDocumentPart parent,
            int position) throws MTextFormatException
        {
            // Only length 0 counts as empty; text consisting of spaces is not empty.
            return mValue.evaluate(variables, parent, position).length() == 0;
        }

        @Override
        public String toString()
        {
            return "isEmpty(" + mValue + ")";
        }

        public Value getValue()
        {
            return mValue;
        }
    }

    /**
     * Condition that checks whether the operand's text names a resource available to the current
     * document, first as a document resource and then via the bitmap image resolver.
     */
    public static class ResourceExists extends Condition
    {
        private final Value mValue;

        public ResourceExists(Value value)
        {
            mValue = value;
        }

        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result = prime * result + (mValue == null ? 0 : mValue.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            ResourceExists other = (ResourceExists) obj;
            if (mValue == null)
            {
                if (other.mValue != null)
                {
                    return false;
                }
            }
            else if (!mValue.equals(other.mValue))
            {
                return false;
            }
            return true;
        }

        @Override
        public boolean evaluate(
            MTextConfiguration config,
            VariableValues variables,
            AbstractDocumentPart parent,
            int position) throws MTextFormatException
        {
            // Stays false unless one of the two lookup steps below returns true.
            boolean result = false;
            // The text is built by getValueAsString rather than by mValue.evaluate, so variables
            // are resolved through EditSet with the data provider manager.
            String value =
                    getValueAsString(mValue, variables, variables
                            .getDataProviderManager(), position, parent);

            // Null means the operand was of a kind getValueAsString does not handle, and the
            // condition is then false.
            if (value != null)
            {
                IResourceProvider provider =
                        parent.getDocument().getResourceProvider();

                // Try to resolve value first as resource name
                try
                {
                    // The text is read as a path, and every resource type that name may denote is
                    // tried in turn against the document's base.
                    DocumentName documentName = DocumentName.fromPath(value);
                    ResourceType[] resourceTypes =
                            ResourceType.fromDocumentName(documentName);

                    for (ResourceType resourceType : resourceTypes)
                    {
                        DocumentName temp =
                                provider.resolveResourceName(parent.getDocument()
                                        .getBase(), documentName, resourceType);

                        // The first type that the provider resolves to a non-null name ends the
                        // check with true.
                        if (temp != null)
                        {
                            return true;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Ignore
                }

                // Second step is to try to call an image resolver if present
                try
                {
                    // When a resolver is available, its answer is returned directly; whether it is
                    // true or false, no further step runs.
                    BitmapImageResolver bitmapResolver =
                            parent.getDocument().getBitmapImageResolverProvider()
                                    .getBitmapResolver();

                    return bitmapResolver.resourceExists(value);
                }
                catch (Exception e)
                {
                    // Ignore
                }
            }

            return result;
        }

        @Override
        public String toString()
        {
            return "resourceExists(" + mValue + ")";
        }

        public Value getValue()
        {
            return mValue;
        }

        /**
         * Turns the operand into text for resource lookup: literals give their text,
         * concatenations recurse element by element, variables go through EditSet.resolveValue,
         * and any other kind returns null.
         */
        private String getValueAsString(
            Value value,
            VariableValues variables,
            DataProviderManager dataProviderManager,
            int position,
            AbstractDocumentPart parent)
        {
            if (value instanceof LiteralValue)
            {
                return ((LiteralValue) value).getValue();
            }
            else if (value instanceof ConcatenatedValue)
            {
                ConcatenatedValue concatenatedValue =
                        (ConcatenatedValue) value;
                StringBuilder result = new StringBuilder();

                for (int i = 0; i < concatenatedValue.count(); i++)
                {
                    result.append(getValueAsString(
                        concatenatedValue.get(i),
                        variables,
                        dataProviderManager,
                        position,
                        parent));
                }

                return result.toString();
            }
            else if (value instanceof Variable)
            {
                // Only the plain name string of the VariableName is passed on, together with the
                // position and part, for resolution.
                VariableName variableName = ((Variable) value).getName();
                return EditSet.resolveValue(
                    variables,
                    dataProviderManager,
                    position,
                    variableName.getName(),
                    parent);
            }

            return null;
        }
    }

    /**
     * Source text the condition was parsed from, if it was recorded; null until
     * setOriginalExpression is called.
     */
    private String mOriginalExpression;

    /**
     * Evaluates the condition at a 0-based document position; the part is used to resolve fields
     * and document resources, and errors are reported as MTextFormatException.
     */
    public abstract boolean evaluate(
        MTextConfiguration config,
        VariableValues variables,
        AbstractDocumentPart parent,
        int position) throws MTextFormatException;

    public String getOriginalExpression()
    {
        return mOriginalExpression;
    }

    public void setOriginalExpression(String originalExpression)
    {
        mOriginalExpression = originalExpression;
    }

    /**
     * Prefers the recorded source text, so the user's own spelling is kept; otherwise it falls
     * back to the rebuilt form, which may differ in spacing and parentheses.
     */
    public String toMTextString()
    {
        return mOriginalExpression == null ? toString() : mOriginalExpression;
    }

    /**
     * Condition that tests whether an operand's text is an integer, a number, a date in a given or
     * configured format, or a time in the configured format.
     */
    public static class IsFormat extends Condition
    {
        private final ContentCheckType mCheckType;
        private final Value mValue;
        /**
         * Parsed form of the format string: an MTextDateFormat constant for a named style, a
         * non-lenient SimpleDateFormat for a custom pattern, or null when there is no format
         * string or the check is not DATE.
         */
        private final Object mFormat;
        /**
         * Raw format text as given, kept for equals, hashCode and toString even when the check
         * type ignores it.
         */
        private final String mFormatString;
        /**
         * Length of the first run of y in the pattern. It is 0 when the pattern has none or when
         * that run abuts another pattern letter, which disables the digit-run check in evaluate.
         */
        private int mYearDigits;

        public IsFormat(
            ContentCheckType checkType,
            String formatString,
            Value value)
        {
            mCheckType = checkType;
            mValue = value;
            mFormatString = formatString;

            Object format = null;

            // Only DATE checks interpret the format string; for other types it is stored but has
            // no effect on evaluation.
            if (formatString != null
                    && ContentCheckType.DATE.equals(checkType))
            {
                // The names european, us and iso are matched case-insensitively to predefined
                // styles before the text is treated as a pattern.
                if ("european".equalsIgnoreCase(formatString))
                {
                    format = MTextDateFormat.EUROPEAN;
                }
                else if ("us".equalsIgnoreCase(formatString))
                {
                    format = MTextDateFormat.US;
                }
                else if ("iso".equalsIgnoreCase(formatString))
                {
                    format = MTextDateFormat.ISO;
                }
                else
                {
                    SimpleDateFormat df;

                    try
                    {
                        // An invalid pattern is reported here as INVALID_PARAMETER_VALUE, so a bad
                        // condition fails when it is built rather than when it is evaluated.
                        df = new SimpleDateFormat(formatString);
                    }
                    catch (IllegalArgumentException e)
                    {
                        throw new MTextFormatException(
                                MTextFormattingErrorType.INVALID_PARAMETER_VALUE,
                                "Invalid format specification " + formatString,
                                MessageFormat.format(
                                    Localizator
                                            .getMessage("INVALID_DATETIME_FORMAT"),
                                    formatString));
                    }

                    // Counts the first run of y characters: for "dd.MM.yyyy" the run starts at
                    // index 6 and has 4 letters, ending at index 10.
                    int idx = formatString.indexOf('y');

                    if (idx > -1)
                    {
                        int cnt = 0;
                        while (idx < formatString.length()
                                && formatString.charAt(idx) == 'y')
                        {
                            idx++;
                            cnt++;
                        }
                        int start = idx - cnt;
                        // Neighbouring letters disable the check: in "dd.MM.yyyy" the dot before
                        // the run and the end after it keep the count at 4, while in "yyyyMMdd"
                        // the following M sets it to 0.
                        boolean abuts =
                                (start > 0 && Character.isLetter(formatString.charAt(start - 1)))
                                        || (idx < formatString.length()
                                                && Character.isLetter(formatString.charAt(idx)));
                        mYearDigits = abuts ? 0 : cnt;
                    }
                    // Strict parsing rejects out-of-range fields such as a month of 13 rather than
                    // rolling them into the next year.
                    df.setLenient(false);
                    format = df;
                }
            }

            mFormat = format;
        }

        /**
         * mFormat is left out because it is derived from the check type and format string, which
         * are both hashed.
         */
        @Override
        public int hashCode()
        {
            final int prime = 31;
            int result = 1;
            result =
                    prime * result
                            + (mCheckType == null ? 0 : mCheckType.hashCode());
            result =
                    prime * result + (mValue == null ? 0 : mValue.hashCode());
            result =
                    prime * result
                            + (mFormatString == null ? 0 : mFormatString.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            if (getClass() != obj.getClass())
            {
                return false;
            }
            IsFormat other = (IsFormat) obj;
            if (mCheckType != other.mCheckType)
            {
                return false;
            }
            if (mFormatString == null)
            {
                if (other.mFormatString != null)
                {
                    return false;
                }
            }
            else if (!mFormatString.equals(other.mFormatString))
            {
                return false;
            }
            if (mValue == null)
            {
                if (other.mValue != null)
                {
                    return false;
                }
            }
            else if (!mValue.equals(other.mValue))
            {
                return false;
            }
            return true;
        }

        @Override
        public boolean evaluate(
            MTextConfiguration config,
            VariableValues variables,
            AbstractDocumentPart parent,
            int position) throws MTextFormatException
        {

            // The operand is evaluated once, and every branch below inspects the same text.
            String value = mValue.evaluate(variables, parent, position);

            switch (mCheckType)
            {
            case INTEGER:
            {
                // Empty text is rejected before parsing, so an empty value is never reported as an
                // integer.
                if (value.length() == 0)
                {
                    return false;
                }

                MTextNumber number;

                try
                {
                    number = MTextNumber.fromString(value, position, config);
                }
                catch (NumberFormatException e)
                {
                    return false;
                }

                // A parsed value counts as an integer only when it has no decimal places.
                return number.decimals() == 0;
            }

            case FLOAT:
            {
                if (value.length() == 0)
                {
                    return false;
                }

                // Any text MTextNumber accepts counts as a float, including values with no decimal
                // places.
                try
                {
                    @SuppressWarnings("unused")
                    MTextNumber number =
                            MTextNumber.fromString(value, position, config);
                    return true;
                }
                catch (NumberFormatException e)
                {
                    return false;
                }
            }

            case DATE:
            {
                MTextDateFormat df;

                // A custom SimpleDateFormat is checked here and returns from this block; the named
                // styles fall through to parseDate below.
                if (mFormat != null)
                {
                    if (!(mFormat instanceof MTextDateFormat))
                    {
                        SimpleDateFormat fmt = (SimpleDateFormat) mFormat;

                        // Parsing with a ParsePosition lets the code require that the whole text
                        // was consumed, not just a valid prefix.
                        ParsePosition pos = new ParsePosition(0);
                        fmt.parse(value, pos);

                        // Succeeds only when the index reached the end and no error index was set;
                        // for example, trailing text after a valid date fails.
                        if (pos.getIndex() == value.length()
                                && pos.getErrorIndex() == -1)
                        {
                            // the longest run of digits must match the
                            // number of year digits in the pattern
                            if (mYearDigits > 0)
                            {
                                // dig is -1 outside a digit run and otherwise the length of the
                                // current run; maxDigits keeps the longest run seen.
                                int maxDigits = 0, dig = -1;

                                for (int i = 0; i < value.length(); i++)
                                {
                                    if (Character.isDigit(value.charAt(i)))
                                    {
                                        if (dig < 0)
                                        {
                                            dig = 1;
                                        }
                                        else
                                        {
                                            dig++;
                                        }

                                        if (dig > maxDigits)
                                        {
                                            maxDigits = dig;
                                        }
                                    }
                                    else
                                    {
                                        dig = -1;
                                    }
                                }

                                // With "dd.MM.yyyy", "01.02.2023" has a longest run of 4 and
                                // passes, while "01.02.23", which strict parsing accepts as year
                                // 23, has a longest run of 2 and fails.
                                if (maxDigits != mYearDigits)
                                {
                                    return false;
                                }
                            }

                            return true;
                        }

                        return false;
                    }

                    df = (MTextDateFormat) mFormat;
                }
                else
                {
                    // With no format string, the date check uses the global date format from the
                    // configuration.
                    df =
                            MTextDateFormat.fromDateFormat(config
                                    .getGlobalSettings().getDateFormat());
                }

                try
                {
                    df.parseDate(value);
                }
                catch (ParseException e)
                {
                    return false;
                }

                return true;
            }

            case TIME:
            {
                // Time checks always use the global format; any format string given for TIME is
                // ignored.
                MTextDateFormat tf =
                        MTextDateFormat.fromDateFormat(config
                                .getGlobalSettings().getDateFormat());

                try
                {
                    tf.parseTime(value);
                }
                catch (ParseException e)
                {
                    return false;
                }

                return true;
            }

            default:
                // should not happen
                return false;
            }
        }

        @Override
        public String toString()
        {
            StringBuffer result = new StringBuffer();

            // The keyword differs from ContentCheckType.toString: INTEGER prints as isNumber and
            // FLOAT as isFloat.
            switch (mCheckType)
            {
            case INTEGER:
                result.append("isNumber");
                break;

            case FLOAT:
                result.append("isFloat");
                break;

            case DATE:
                result.append("isDate");
                break;

            case TIME:
                result.append("isTime");
                break;
            }

            result.append("(");

            if (mFormatString != null)
            {
                // The format is quoted when it starts with * or $ or contains a space or comma,
                // e.g. isDate('dd MM yyyy',x), so a reader does not split it.
                boolean appos =
                        mFormatString.startsWith("*")
                                || mFormatString.startsWith("$")
                                || mFormatString.contains(" ")
                                || mFormatString.contains(",");

                if (appos)
                {
                    result.append("'");
                }

                result.append(mFormatString);

                if (appos)
                {
                    result.append("'");
                }

                // The comma separates the format from the operand and appears only when a format
                // string exists, e.g. isNumber(x) versus isDate(iso,x).
                result.append(",");
            }

            result.append(mValue);

            result.append(")");

            return result.toString();
        }

        public ContentCheckType getCheckType()
        {
            return mCheckType;
        }

        public Value getValue()
        {
            return mValue;
        }
    }
}
